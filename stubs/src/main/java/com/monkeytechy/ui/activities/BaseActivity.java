// Stand-in for the maker's base library activity: a plain android.app.Activity.
package com.monkeytechy.ui.activities;

import android.app.Activity;

public class BaseActivity extends Activity
{
}
