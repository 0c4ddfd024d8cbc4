/*
 * Stand-in for the audio decoder (libAudPlayer.so, FFmpeg-based) behind com.melveto.audio.AudPlayer.
 * stubs/native/aud_player.c forwards each external function here: a static method of the same name
 * with the calling AudPlayer first and the same arguments. A plain audio book (.paud, .aud) is a
 * RIFF/WAVE file of PCM samples, or a zip holding one (*.wav) with an optional cover image
 * (cover.jpg / cover.png), images and a timeline.xml:
 *   <timeline><img start="0:05.00" href="images/p1.png"/><sub start="0:01.00" end="0:03.00">text</sub>
 *   <vib start="0:02.00" end="0:02.50" level="3"/></timeline>
 * (times in the h:m:s.ff clock of Vibration.parseTime). decodeAudio hands the samples to
 * AudPlayer.insertFrame, converted to the output format given to newHandle, in frames of 100 ms at the
 * pace of playback; each frame's pts is its end time in ms, the last one ends at getDuration exactly,
 * and after it decodeAudio answers AVERROR_EOF. A protected audio book (.baud, .caud) needs a licence
 * that this engine cannot verify: the open fails with EpubEngine.ERROR_LICENCE.
 */
package com.melveto.stub;

import com.melveto.audio.FramePlayer;
import com.melveto.audio.Image;
import com.melveto.audio.Img;
import com.melveto.audio.Subtitle;
import com.melveto.audio.SubtitleItem;
import com.melveto.audio.Vib;
import com.melveto.audio.Vibration;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public final class AudioEngine {
    /** FFmpeg's AVERROR_EOF, which AudPlayer waits for. */
    static final int AVERROR_EOF = -541478725;
    private static final int FRAME_MS = 100;

    private static final Map<Long, AudioEngine> HANDLES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);

    private final int outRate;
    private final int outChannels;
    private int errorCode;
    private byte[] file;
    private Map<String, byte[]> entries = new LinkedHashMap<>();
    // the PCM samples
    private ByteBuffer samples;
    private int rate;
    private int channels;
    private int bits;
    private long frames;
    // decoding position, in source frames, and the clock that paces it
    private long position;
    private int seeks;
    private long anchorWall;
    private long anchorMs = -1;

    private AudioEngine(int outRate, int outChannels) {
        this.outRate = outRate > 0 ? outRate : 44100;
        this.outChannels = outChannels;
    }

    private static AudioEngine get(long handle) {
        return HANDLES.get(handle);
    }

    public static long newHandle(Object player, int sampleRate, int channelNum, int sampleFormat, int minSampleSize) {
        // channelNum is an AudioFormat channel mask: CHANNEL_OUT_MONO (4) is one channel, others two
        long handle = NEXT_HANDLE.getAndIncrement();
        HANDLES.put(handle, new AudioEngine(sampleRate, channelNum == 4 ? 1 : 2));
        return handle;
    }

    public static void closeHandle(Object player, long handler) {
        HANDLES.remove(handler);
    }

    public static int getErrorCode(Object player, long handler) {
        AudioEngine e = get(handler);
        return e == null ? EpubEngine.ERROR_FILE : e.errorCode;
    }

    /** A plain audio book (the path comes in the parameter that AudPlayer names certPath). */
    public static boolean openFile(Object player, long handle, String path) throws IOException {
        AudioEngine e = get(handle);
        if (e == null || path == null) {
            return false;
        }
        e.file = Files.readAllBytes(Paths.get(path));
        e.errorCode = 0;
        return true;
    }

    /** A protected audio book with its certificate: no licence is verifiable here, so it stays closed. */
    public static boolean openFile(Object player, long handle, String certPath, String filePath, String deviceKey) {
        AudioEngine e = get(handle);
        if (e != null) {
            e.errorCode = EpubEngine.ERROR_LICENCE;
        }
        return false;
    }

    /** Finds the samples (a WAVE file, or the first *.wav of a zip). */
    public static boolean openAudio(Object player, long handle) {
        AudioEngine e = get(handle);
        if (e == null || e.file == null) {
            return false;
        }
        synchronized (e) {
            byte[] wav = e.file;
            if (e.file.length > 4 && e.file[0] == 'P' && e.file[1] == 'K') {
                wav = null;
                try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(e.file))) {
                    ZipEntry entry;
                    while ((entry = zip.getNextEntry()) != null) {
                        if (!entry.isDirectory()) {
                            byte[] bytes = zip.readAllBytes();
                            e.entries.put(entry.getName(), bytes);
                            if (wav == null && entry.getName().toLowerCase().endsWith(".wav")) {
                                wav = bytes;
                            }
                        }
                    }
                } catch (IOException | IllegalArgumentException ex) {
                    wav = null;
                }
            }
            if (wav == null || !e.readWave(wav)) {
                e.errorCode = EpubEngine.ERROR_FILE;
                return false;
            }
            return true;
        }
    }

    private boolean readWave(byte[] wav) {
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        if (wav.length < 12 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) { // "RIFF", "WAVE"
            return false;
        }
        int pos = 12;
        int format = 0;
        while (pos + 8 <= wav.length) {
            int id = b.getInt(pos);
            int size = b.getInt(pos + 4);
            int body = pos + 8;
            if (size < 0 || body + size > wav.length) {
                size = wav.length - body;
            }
            if (id == 0x20746d66) { // "fmt "
                format = b.getShort(body) & 0xffff;
                channels = b.getShort(body + 2);
                rate = b.getInt(body + 4);
                bits = b.getShort(body + 14);
            } else if (id == 0x61746164) { // "data"
                samples = ByteBuffer.wrap(wav, body, size).slice().order(ByteOrder.LITTLE_ENDIAN);
            }
            pos = body + size + (size & 1);
        }
        boolean pcm = format == 1 || format == 0xfffe;
        if (!pcm || samples == null || channels <= 0 || rate <= 0 || (bits != 8 && bits != 16)) {
            return false;
        }
        frames = samples.capacity() / (channels * (bits / 8));
        return true;
    }

    /** Duration in ms. */
    public static long getDuration(Object player, long handle) {
        AudioEngine e = get(handle);
        return e == null || e.samples == null ? 0 : e.frames * 1000 / e.rate;
    }

    private long ms(long frame) {
        return frame * 1000 / rate;
    }

    /** Sample of a source frame and channel as a 16-bit value. */
    private int sample(long frame, int channel) {
        int c = Math.min(channel, channels - 1);
        if (bits == 8) {
            return ((samples.get((int) (frame * channels + c)) & 0xff) - 128) << 8;
        }
        return samples.getShort((int) ((frame * channels + c) * 2));
    }

    /** Decodes the next 100 ms and hands them to AudPlayer.insertFrame when playback reaches their end. */
    public static int decodeAudio(Object player, long handle) {
        AudioEngine e = get(handle);
        if (e == null || e.samples == null) {
            return AVERROR_EOF;
        }
        byte[] pcm;
        long pts;
        long wait;
        int seek;
        synchronized (e) {
            if (e.position >= e.frames) {
                return AVERROR_EOF;
            }
            long start = e.position;
            long end = Math.min(e.frames, start + e.rate * FRAME_MS / 1000);
            e.position = end;
            pts = e.ms(end);
            long startMs = e.ms(start);
            long now = System.currentTimeMillis();
            if (e.anchorMs < 0 || now > e.anchorWall + (startMs - e.anchorMs) + 1000) {
                // first frame, or after a pause or seek: the clock starts again here
                e.anchorMs = startMs;
                e.anchorWall = now;
            }
            wait = e.anchorWall + (pts - e.anchorMs) - now;
            seek = e.seeks;
            pcm = e.convert(start, end);
        }
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return 0;
            }
        }
        synchronized (e) {
            if (seek != e.seeks) {
                return 0; // a seek or rewind came while waiting: this frame is no longer wanted
            }
        }
        ((FramePlayer) player).insertFrame(pcm, pts);
        return 0;
    }

    /** Source frames [start, end) as 16-bit little-endian PCM at the output rate and channels. */
    private byte[] convert(long start, long end) {
        long outStart = start * outRate / rate;
        long outEnd = end * outRate / rate;
        int n = (int) Math.max(0, outEnd - outStart);
        ByteBuffer out = ByteBuffer.allocate(n * outChannels * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < n; i++) {
            double src = (double) (outStart + i) * rate / outRate;
            long f = Math.min(frames - 1, (long) src);
            long g = Math.min(frames - 1, f + 1);
            double t = src - f;
            for (int c = 0; c < outChannels; c++) {
                int v;
                if (outChannels == 1 && channels > 1) {
                    v = (sample(f, 0) + sample(f, 1)) / 2;
                } else {
                    v = (int) Math.round(sample(f, c) * (1 - t) + sample(g, c) * t);
                }
                out.putShort((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v)));
            }
        }
        return out.array();
    }

    public static void rewind(Object player, long handle) {
        seek(player, handle, 0);
    }

    public static boolean seek(Object player, long handle, long pos) {
        AudioEngine e = get(handle);
        if (e == null || e.samples == null) {
            return false;
        }
        synchronized (e) {
            e.position = Math.max(0, Math.min(e.frames, pos * e.rate / 1000));
            e.seeks++;
            e.anchorMs = -1;
        }
        return true;
    }

    // ------------------------------------------------------------ cover, images, timeline

    private List<Element> timeline(String tag) {
        List<Element> out = new ArrayList<>();
        byte[] xml = entries.get("timeline.xml");
        if (xml == null) {
            return out;
        }
        try {
            NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml)).getElementsByTagName(tag);
            for (int i = 0; i < list.getLength(); i++) {
                out.add((Element) list.item(i));
            }
        } catch (Exception ex) {
            out.clear(); // a timeline that does not parse gives none
        }
        return out;
    }

    /** The vibrations of the timeline; null when it has none. */
    public static Vib parseVib(Object player, long handle) {
        AudioEngine e = get(handle);
        if (e == null) {
            return null;
        }
        List<Element> list = e.timeline("vib");
        if (list.isEmpty()) {
            return null;
        }
        Vib vib = new Vib();
        for (Element el : list) {
            Vibration v = new Vibration();
            v.setStart(el.getAttribute("start"));
            v.setEnd(el.getAttribute("end"));
            v.setLevel(parseInt(el.getAttribute("level")));
            vib.getList().add(v);
        }
        vib.getList().sort((a, b) -> Long.compare(a.getStart(), b.getStart()));
        return vib;
    }

    public static Subtitle parseSubtitle(Object player, long handle) {
        AudioEngine e = get(handle);
        if (e == null) {
            return null;
        }
        List<Element> list = e.timeline("sub");
        if (list.isEmpty()) {
            return null;
        }
        Subtitle subtitle = new Subtitle();
        for (Element el : list) {
            SubtitleItem item = new SubtitleItem();
            item.setStart(Vibration.Companion.parseTime(el.getAttribute("start")));
            item.setEnd(Vibration.Companion.parseTime(el.getAttribute("end")));
            item.setSubtitle(el.getTextContent().trim());
            subtitle.getList().add(item);
        }
        subtitle.getList().sort((a, b) -> Long.compare(a.getStart(), b.getStart()));
        return subtitle;
    }

    public static Img parseImg(Object player, long handle) {
        AudioEngine e = get(handle);
        if (e == null) {
            return null;
        }
        List<Element> list = e.timeline("img");
        if (list.isEmpty()) {
            return null;
        }
        Img img = new Img();
        for (Element el : list) {
            Image image = new Image();
            image.setStart(Vibration.Companion.parseTime(el.getAttribute("start")));
            image.setHref(el.getAttribute("href"));
            img.getList().add(image);
        }
        img.getList().sort((a, b) -> Long.compare(a.getStart(), b.getStart()));
        return img;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    public static byte[] getCoverImage(Object player, long handle) {
        AudioEngine e = get(handle);
        if (e == null) {
            return null;
        }
        for (Map.Entry<String, byte[]> entry : e.entries.entrySet()) {
            String name = entry.getKey().toLowerCase();
            String base = name.substring(name.lastIndexOf('/') + 1);
            if (base.startsWith("cover.") && (base.endsWith(".jpg") || base.endsWith(".jpeg") || base.endsWith(".png"))) {
                return entry.getValue();
            }
        }
        return null;
    }

    public static byte[] getImage(Object player, long handle, String href) {
        AudioEngine e = get(handle);
        return e == null || href == null ? null : e.entries.get(href.startsWith("/") ? href.substring(1) : href);
    }
}
