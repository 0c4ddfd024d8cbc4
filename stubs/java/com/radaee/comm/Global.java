// Stand-in for com.radaee.comm.Global (Radaee PDF SDK): not the real library; no registry here
// serves it. Only the setting PdfMenuActivityGL reads.
package com.radaee.comm;

public class Global {
    /** True when pages run right to left. */
    public static boolean rtol = false;
}
