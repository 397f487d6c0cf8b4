/*
 * Width-by-height image size strings, one large and one small per screen use.
 */
package com.wellelia.yyc_patient.config;

public class ImageSizeConfig {
    /**
     * For HOMEPAGE_AD, HOSPITAL and DOCTOR the _S size is half of _L; this pair is not (330 versus
     * 155).
     */
    public static final String HOMEPAGE_COMMONS_L = "330x330";
    public static final String HOMEPAGE_COMMONS_S = "155x155";

    public static final String HOMEPAGE_AD_L = "720x394";
    public static final String HOMEPAGE_AD_S = "360x197";

    public static final String HOSPITAL_L = "720x346";
    public static final String HOSPITAL_S = "360x173";

    public static final String DOCTOR_L = "720x394";
    public static final String DOCTOR_S = "360x197";

}
