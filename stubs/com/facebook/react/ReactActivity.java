// Stand-in for React Native's ReactActivity: an activity that forwards its lifecycle to its
// ReactActivityDelegate; a back press that JS does not handle ends in invokeDefaultOnBackPressed.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public abstract class ReactActivity extends Activity {
  private ReactActivityDelegate delegate;

  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  private ReactActivityDelegate delegate() {
    if (delegate == null) delegate = createReactActivityDelegate();
    return delegate;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    delegate().onCreate(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    delegate().onResume();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    delegate().onDestroy();
  }

  @Override
  @SuppressWarnings("deprecation")
  public void onBackPressed() {
    if (!delegate().onBackPressed()) invokeDefaultOnBackPressed();
  }

  @SuppressWarnings("deprecation")
  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
