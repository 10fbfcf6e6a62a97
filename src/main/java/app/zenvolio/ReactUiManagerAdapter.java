/*
 * Declares a final subclass of t_2 that adds no members of its own.
 */
package app.zenvolio;

import com.facebook.react.uimanager.t_2;

public final class ReactUiManagerAdapter extends t_2 {}
