// Stand-in for com.radaee.comm.RDStream (Radaee PDF SDK): not the real library; no registry here
// serves it. The stream interface PDFStream implements.
package com.radaee.comm;

public interface RDStream {
    boolean writeable();

    int get_size();

    /** Reads into data; returns the number of bytes read. */
    int read(byte[] data);

    /** Writes data; returns the number of bytes written. */
    int write(byte[] data);

    void seek(int pos);

    int tell();
}
