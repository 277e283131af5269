package com.zalvotor.tracking;

/**
 * Implemented by an activity that names itself in activity_start and activity_stop events.
 */
public interface TrackingActivity {

    /**
     * Activities without this interface are named by their class name instead.
     */
    String getTrackingName();

}
