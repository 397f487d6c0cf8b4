/*
 * Exposes one permission name string as a constant for other code to reference.
 */
package com.wellelia.yyc_patient;

public final class Manifest {
	public static final class permission {
		public static final String JPUSH_MESSAGE = "com.wellelia.yyc_patient.permission.JPUSH_MESSAGE";
	}
}
