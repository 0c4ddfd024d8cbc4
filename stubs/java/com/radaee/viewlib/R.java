// Stand-in for com.radaee.viewlib.R (Radaee PDF SDK's resources): not the real library; no registry
// here serves it. The stand-in ships no resources of its own: its one string is the app's "confirm".
package com.radaee.viewlib;

public final class R {

    private R() {
    }

    public static final class string {
        private string() {
        }

        public static final int confirm = com.melveto.booklive.R.string.confirm;
    }
}
