/*
 * Holds a public, mutable static integer resource id that any code can read or reassign.
 */
package app.torrent.engine;

public abstract class DrawableIds {
   public static int notificationIconRes = 2131230902;
}
