/*
 * Orders doctors by their sort letter, putting "@" ahead of every other letter and "#" after every
 * other letter, with the rest in plain String order.
 */
package com.wellelia.yyc_patient.weight.myView.sortlistview;

import com.wellelia.yyc_patient.model.DoctorModel;

import java.util.Comparator;

/**
 * 用于拼音排序
 */
public class PinyinComparator implements Comparator<DoctorModel> {

	@Override
	public int compare(DoctorModel o1, DoctorModel o2) {
		if (o1.getStrSortLetter().equals(o2.getStrSortLetter())) {
			return 0;
		} else if (o1.getStrSortLetter().equals("@")
				|| o2.getStrSortLetter().equals("#")) {
			return -1;
		} else if (o1.getStrSortLetter().equals("#")
				|| o2.getStrSortLetter().equals("@")) {
			return 1;
		} else {
			return o1.getStrSortLetter().compareTo(o2.getStrSortLetter());
		}
	}

}
