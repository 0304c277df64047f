/*
 * Hooks that the protector overlay calls on each of its modules. Every default does nothing, and
 * onTouch returns false so the event moves on to the next module. The defaults live in a static
 * nested class so an implementer that overrides a hook can still call the default explicitly, as
 * ToastModule does.
 */
package app.lock;

import android.view.MotionEvent;

public interface ProtectorModule {
    final class ModuleDefaults {
        public static void onAttach(ProtectorModule self) {}

        public static void onPostLayout(ProtectorModule self) {}

        public static void onShow(ProtectorModule self) {}

        public static boolean onTouch(ProtectorModule self, MotionEvent e) { return false; }

        public static void onHide(ProtectorModule self) {}
    }
    default void onAttach() { ModuleDefaults.onAttach(this); }

    default void onPostLayout() { ModuleDefaults.onPostLayout(this); }

    default void onShow() { ModuleDefaults.onShow(this); }

    default boolean onTouch(MotionEvent e) { return ModuleDefaults.onTouch(this, e); }

    default void onHide() { ModuleDefaults.onHide(this); }
}
