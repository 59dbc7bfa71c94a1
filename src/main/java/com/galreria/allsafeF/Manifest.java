/*
 * Permission name constants for this package; SOS_BROADCAST is what GCMIntentService requires of
 * receivers of its SOS broadcast.
 */
package com.galreria.allsafeF;

public final class Manifest {
	public final static class permission {
		public final static java.lang.String MAPS_RECEIVE = "com.galreria.allsafeF.permission.MAPS_RECEIVE";
		public final static java.lang.String C2D_MESSAGE = "com.galreria.allsafeF.permission.C2D_MESSAGE";
		public final static java.lang.String SOS_BROADCAST = "com.galreria.allsafeF.permission.SOS_BROADCAST";
	}
}
