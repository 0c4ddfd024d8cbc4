// Stand-in for com.radaee.util.RDMemStream (Radaee PDF SDK): not the real library; no registry here
// serves it. PdfPlayer only declares a field of this type, so it has no members.
package com.radaee.util;

public class RDMemStream {
}
