// Stand-in for the navigation SDK: an instruction that came due along the route.
package com.mapbox.services.android.navigation.v5.milestone;

public abstract class Milestone {
}
