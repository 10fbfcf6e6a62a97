// Stand-in for the React Native uimanager class that ReactUiManagerAdapter extends (React Native
// cannot run here; most likely LayoutShadowNode). No member of it is called.
package com.facebook.react.uimanager;

public class t_2 {
}
