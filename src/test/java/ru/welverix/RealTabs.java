package ru.welverix;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

// Robolectric's own TabActivity, TabHost and TabSpec shadows replace the framework's tabs with a detached
// fake; these shadows implement nothing, so Main runs on the real TabActivity and TabHost.
// Named in robolectric.properties.
public class RealTabs
{
	@Implements(TabActivity.class)
	public static class ActivityShadow extends ShadowActivity
	{
	}

	@Implements(TabHost.class)
	public static class HostShadow extends ShadowViewGroup
	{
	}

	@Implements(TabHost.TabSpec.class)
	public static class SpecShadow
	{
	}
}
