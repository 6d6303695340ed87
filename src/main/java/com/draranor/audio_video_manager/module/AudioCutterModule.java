/*
 * Holds the cut selection of an audio file and the views that edit and preview it.
 * loadWaveViewFromFile reads loudness values on a background thread, posts them to the main thread
 * and sets mMaxPos, mStartPos and mEndPos in waveform frames; toMillis turns those into
 * milliseconds with samplesPerFrame and sampleRate, which the readers fill as a side effect. A
 * format other than mp3 or wav goes to convertToSupportedFormat, and a failed read switches to
 * slider mode, where two SeekBars replace the waveform and setFileDuration gives their range in
 * milliseconds. setView must run after initAudioEditor and before a loaded result arrives, since
 * showPositions writes to its views.
 */
package com.draranor.audio_video_manager.module;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.processorFactory.EncodingType;
import com.draranor.audio_video_manager.processorFactory.Processor;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.audio_video_manager.utilities.FileHandler;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The audio editor the cutter screen stands on: the file's waveform with a start and an end marker
 * (positions counted in waveform frames), or, when the waveform can't be had, two sliders in
 * milliseconds (sliderMode); the player of the selection; the file's info line. The waveform is
 * read from mp3 (each frame's global gain) and 16-bit PCM wav; other formats are first converted
 * to mp3.
 */
public abstract class AudioCutterModule extends AlertDialogModule {
    /**
     * Layer III bitrates in kbps by the header's 4-bit index; indexes 0 and 15 are rejected before
     * lookup.
     */
    private static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    /**
     * Used for MPEG-2 and MPEG-2.5 frames.
     */
    private static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    /**
     * Sample rates by the 2-bit index; readMp3 halves them for MPEG-2 and quarters them for
     * MPEG-2.5.
     */
    private static final int[] MPEG1_RATES = {44100, 48000, 32000};

    public String selectedAudioPath;
    /**
     * True when the positions are milliseconds on the sliders instead of waveform frames.
     */
    public boolean sliderMode;
    /**
     * Start and end may cross, since neither the sliders nor onTouchEvent keep start below end;
     * onDraw orders them when colouring.
     */
    public int mStartPos;
    public int mEndPos;
    /**
     * Frame count of the waveform, or the file length in ms in slider mode, where it is also the
     * sliders' max.
     */
    public int mMaxPos;
    public WaveformView mWaveformView;

    /**
     * Lower-case extension set by extractFileFormat and read by getOutputFormat.
     */
    private String fileFormat;
    /**
     * Set by readWav or, for mp3, by each frame header read, so the last frame's rate wins;
     * toMillis divides by it.
     */
    private int sampleRate;
    private int samplesPerFrame;
    /**
     * From the wav header, or the mean of kept frame bitrates for mp3; only the info line uses it.
     */
    private int bitRate;
    private TextView fileInfoTxt;
    private TextView startTimeTxt;
    private TextView endTimeTxt;
    private SeekBar startSeekBar;
    private SeekBar endSeekBar;
    private Button playBtn;
    /**
     * Created on the first play and kept until releasePlayer, so later plays only seek.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Posted by playSelection to pause once the selection's length has elapsed.
     */
    private final Runnable stopAtEnd = new Runnable() {
        @Override
        public void run() {
            pausePlayer();
        }
    };

    /**
     * The selection's player starts at the start marker and stops at the end marker.
     */
    private void playSelection() {
        // The play button toggles: a press while playing pauses.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            pausePlayer();
            return;
        }
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(selectedAudioPath);
                mediaPlayer.prepare();
            }
            mediaPlayer.seekTo(toMillis(mStartPos));
            mediaPlayer.start();
            // The stop is timed by clock rather than player position; frames 100 to 300 at 1152
            // samples and 44100 Hz give 2612 and 7836 ms, a 5224 ms delay. An end before the start
            // gives a negative delay, which Handler runs at once.
            getHandler().postDelayed(stopAtEnd, toMillis(mEndPos) - toMillis(mStartPos));
            playBtn.setText(R.string.pause);
        } catch (Exception e) {
            e.printStackTrace();
            // A failed prepare or start drops the player so the next press starts afresh.
            releasePlayer();
            showToast(getString(R.string.cannot_play_file));
        }
    }

    /**
     * Peak of the first channel per block of 1152 samples.
     */
    private int[] readWav(String path) throws IOException {
        // Returns null for anything not RIFF/WAVE, not PCM or not 16-bit; the caller then turns to
        // slider mode.
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
        try {
            byte[] b = new byte[12];
            in.readFully(b);
            if (!new String(b, 0, 4, "US-ASCII").equals("RIFF") || !new String(b, 8, 4, "US-ASCII").equals("WAVE"))
                return null;
            int channels = 0;
            int bits = 0;
            long dataSize;
            // Skips chunks until "data"; a file ending first makes readFully throw EOFException,
            // which loadWaveViewFromFile catches.
            while (true) {
                in.readFully(b, 0, 8);
                String id = new String(b, 0, 4, "US-ASCII");
                // Little-endian 32-bit size, built in a long so sizes above 2^31 stay positive.
                dataSize = (b[4] & 0xFFL) | (b[5] & 0xFFL) << 8 | (b[6] & 0xFFL) << 16 | (b[7] & 0xFFL) << 24;
                if (id.equals("data"))
                    break;
                // Chunks are padded to an even length, so an odd size reads one extra byte.
                byte[] chunk = new byte[(int) dataSize + (int) (dataSize & 1)];
                in.readFully(chunk);
                if (id.equals("fmt ")) {
                    // Format tag 1 is integer PCM; anything else is refused.
                    if ((chunk[0] & 0xFF | (chunk[1] & 0xFF) << 8) != 1)
                        return null;
                    channels = chunk[2] & 0xFF | (chunk[3] & 0xFF) << 8;
                    // Also overwrites the sampleRate field that toMillis uses.
                    sampleRate = chunk[4] & 0xFF | (chunk[5] & 0xFF) << 8 | (chunk[6] & 0xFF) << 16 | (chunk[7] & 0xFF) << 24;
                    bits = chunk[14] & 0xFF | (chunk[15] & 0xFF) << 8;
                }
            }
            // A data chunk before any fmt chunk leaves channels at 0 and is refused.
            if (bits != 16 || channels == 0)
                return null;
            // Blocks of 1152 samples, the MPEG-1 layer III frame size, so toMillis treats a wav
            // block like an mp3 frame.
            samplesPerFrame = 1152;
            // 44100 Hz stereo 16-bit gives 1411 kbps.
            bitRate = sampleRate * channels * bits / 1000;
            ArrayList<Integer> peaks = new ArrayList<>();
            byte[] frame = new byte[samplesPerFrame * channels * 2];
            while (dataSize > 0) {
                int n = 0;
                int read;
                // Reads until the block is full, the data chunk ends or the stream ends; the last
                // block may be short.
                while (n < Math.min(frame.length, dataSize) && (read = in.read(frame, n, (int) Math.min(frame.length, dataSize) - n)) > 0)
                    n += read;
                if (n == 0)
                    break;
                dataSize -= n;
                int peak = 0;
                // Steps one sample frame at a time and reads only the first channel's
                // little-endian sample; the short cast keeps the sign before Math.abs.
                for (int i = 0; i + 1 < n; i += 2 * channels)
                    peak = Math.max(peak, Math.abs((short) (frame[i] & 0xFF | frame[i + 1] << 8)));
                peaks.add(peak);
            }
            return toArray(peaks);
        } finally {
            in.close();
        }
    }

    /**
     * Walks the MPEG audio layer III frames (after an ID3v2 tag) and takes each frame's first
     * global gain as its loudness.
     */
    private int[] readMp3(String path) throws IOException {
        RandomAccessFile file = new RandomAccessFile(path, "r");
        try {
            long length = file.length();
            byte[] b = new byte[48];
            long pos = 0;
            file.readFully(b, 0, 10);
            // The ID3v2 size is four 7-bit bytes, and the 10-byte header is added to reach the
            // first frame; bytes 00 00 02 01 give 257 + 10 = 267.
            if (b[0] == 'I' && b[1] == 'D' && b[2] == '3')
                pos = 10 + ((b[6] & 0x7F) << 21 | (b[7] & 0x7F) << 14 | (b[8] & 0x7F) << 7 | (b[9] & 0x7F));
            ArrayList<Integer> gains = new ArrayList<>();
            long kbpsSum = 0;
            // Stops when fewer than 16 bytes remain; each pass reads up to 48 bytes for the
            // header, side info and tag check.
            while (pos + 16 <= length) {
                file.seek(pos);
                int read = (int) Math.min(b.length, length - pos);
                file.readFully(b, 0, read);
                // version 3 is MPEG-1, 2 MPEG-2, 0 MPEG-2.5; layer bits 1 are layer III
                int version = (b[1] >> 3) & 3;
                int kbpsIndex = (b[2] >> 4) & 15;
                int rateIndex = (b[2] >> 2) & 3;
                // A byte that does not start a layer III header with a usable bitrate and rate
                // moves the scan on by one byte, which resyncs after junk.
                if ((b[0] & 0xFF) != 0xFF || (b[1] & 0xE0) != 0xE0 || version == 1 || ((b[1] >> 1) & 3) != 1
                        || kbpsIndex == 0 || kbpsIndex == 15 || rateIndex == 3) {
                    pos++;
                    continue;
                }
                boolean mpeg1 = version == 3;
                boolean mono = ((b[3] >> 6) & 3) == 3;
                int kbps = (mpeg1 ? MPEG1_KBPS : MPEG2_KBPS)[kbpsIndex];
                // Index 0 gives 44100 for MPEG-1, 22050 for MPEG-2 and 11025 for MPEG-2.5.
                sampleRate = MPEG1_RATES[rateIndex] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
                samplesPerFrame = mpeg1 ? 1152 : 576;
                // side info follows the header and its CRC; the gain follows main_data_begin, the
                // private bits, scfsi (MPEG-1), part2_3_length (12) and big_values (9)
                int gainBit = ((b[1] & 1) == 0 ? 48 : 32)
                        + (mpeg1 ? 9 + (mono ? 5 + 4 : 3 + 8) : 8 + (mono ? 1 : 2)) + 21;
                // a first frame holding the encoder's "Xing"/"Info" tag after the side info is no audio
                int tag = ((b[1] & 1) == 0 ? 6 : 4) + (mpeg1 ? (mono ? 17 : 32) : (mono ? 9 : 17));
                // MPEG-1 stereo without CRC puts the tag at 4 + 32 = 36; a tag past the bytes read
                // counts as none.
                String tagName = tag + 4 <= read ? new String(b, tag, 4, "US-ASCII") : "";
                // Only a frame before any gain is kept can be skipped as a tag frame, and its
                // bitrate stays out of the mean.
                if (!gains.isEmpty() || !(tagName.equals("Xing") || tagName.equals("Info"))) {
                    // Joins two bytes and shifts so the 8 bits starting at gainBit come out, a
                    // value from 0 to 255.
                    gains.add(((b[gainBit / 8] & 0xFF) << 8 | (b[gainBit / 8 + 1] & 0xFF)) >> (8 - gainBit % 8) & 0xFF);
                    kbpsSum += kbps;
                }
                // Frame length in bytes plus one padding byte when that bit is set; MPEG-1 at 128
                // kbps and 44100 Hz gives 417, or 418 padded.
                pos += (mpeg1 ? 144 : 72) * kbps * 1000 / sampleRate + ((b[2] >> 1) & 1);
            }
            if (gains.isEmpty())
                return null;
            // Mean over the kept frames; frames of 128 and 192 kbps give 160.
            bitRate = (int) (kbpsSum / gains.size());
            return toArray(gains);
        } finally {
            file.close();
        }
    }

    private void releasePlayer() {
        // Pausing first removes the stop callback and resets the button before release.
        pausePlayer();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Puts the positions on the labels, sliders and waveform; needs setView to have bound these
     * views.
     */
    private void showPositions() {
        startTimeTxt.setText(getString(R.string.start_time, formatTime(mStartPos)));
        endTimeTxt.setText(getString(R.string.end_time, formatTime(mEndPos)));
        startSeekBar.setProgress(mStartPos);
        endSeekBar.setProgress(mEndPos);
        mWaveformView.invalidate();
    }

    private int[] toArray(ArrayList<Integer> list) {
        int[] array = new int[list.size()];
        for (int i = 0; i < array.length; i++)
            array[i] = list.get(i);
        return array;
    }

    private int toMillis(int pos) {
        // Long arithmetic keeps long files from overflowing; frame 1000 at 1152 samples and 44100
        // Hz is 26122 ms.
        return sliderMode ? pos : (int) ((long) pos * samplesPerFrame * 1000 / sampleRate);
    }

    /**
     * Converts the selected file to mp3 in temp/ through the default handler; onFileSaved then
     * takes the result. Returns the converter, so the conversion can be cancelled. In slider mode
     * there is nothing to convert: the sliders are shown, and there is no converter.
     */
    public Processor convertToSupportedFormat() {
        // The slider range arrives later through setFileDuration.
        if (sliderMode) {
            mWaveformView.setVisibility(View.GONE);
            startSeekBar.setVisibility(View.VISIBLE);
            endSeekBar.setVisibility(View.VISIBLE);
            return null;
        }
        // A fixed temp name, so each conversion writes to the same path.
        outputFile = FileHandler.getSavedFilePath(ProcessorsFactory.ProcessorType.TEMP, "supported_audio", ".mp3");
        Processor converter = new ProcessorsFactory(this, executeBinaryResponseHandler)
                .getProcessor(ProcessorsFactory.ProcessorType.AUDIO_CONVERTER);
        // Runs through executeBinaryResponseHandler, so the processing dialog shows for the
        // conversion as well.
        converter.process(new ProcessingInfo(selectedAudioPath, outputFile, null, null, EncodingType.SIMPLE));
        return converter;
    }

    public void extractFileFormat(String path) {
        // Everything after the last dot, lower-cased; a path without a dot yields the whole path.
        if (path != null)
            fileFormat = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
    }

    /**
     * Waveform frames as seconds with two decimals ("12.75"); in slider mode milliseconds as
     * seconds.
     */
    public String formatTime(int pos) {
        // 573 frames at 1152 samples and 44100 Hz are 14968 ms, shown as "14.97".
        return String.format(Locale.US, "%.2f", toMillis(pos) / 1000.0);
    }

    /**
     * The extension of the file being edited, with its dot.
     */
    public String getOutputFormat() {
        return "." + fileFormat;
    }

    public void initAudioEditor() {
        // The view exists before setView adds it to the layout; loading starts here only when a
        // path is already set.
        mWaveformView = new WaveformView(this);
        if (selectedAudioPath != null)
            loadWaveViewFromFile();
    }

    /**
     * Reads the waveform of selectedAudioPath in the background; a format it can't read is first
     * converted, and a file it fails on is edited with the sliders.
     */
    public void loadWaveViewFromFile() {
        // Stops and drops the player of the previous file, whose data source is still the old
        // path.
        releasePlayer();
        final String path = selectedAudioPath;
        // Chosen by extension only; the readers check the content themselves and can return null.
        final String format = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        if (sliderMode || !(format.equals("mp3") || format.equals("wav"))) {
            convertToSupportedFormat();
            return;
        }
        // Clears the old waveform so nothing stale is drawn or touched during the read.
        mWaveformView.setAmplitudes(null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                int[] amplitudes = null;
                try {
                    amplitudes = format.equals("wav") ? readWav(path) : readMp3(path);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                final int[] result = amplitudes;
                // releasePlayer above has already created the Handler on the calling thread, so
                // this post brings the result back there before views and positions change.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null || result.length == 0) {
                            // Slider mode stays on, so later loads go straight to the sliders.
                            sliderMode = true;
                            convertToSupportedFormat();
                            return;
                        }
                        mMaxPos = result.length;
                        mStartPos = 0;
                        mEndPos = mMaxPos;
                        mWaveformView.setAmplitudes(result);
                        // Whole seconds, truncated; 2300 frames of 1152 at 44100 Hz are 60081 ms,
                        // shown as 60.
                        setFileInfo(format + ", " + bitRate + " kbps, " + toMillis(mMaxPos) / 1000 + " "
                                + getString(R.string.time_seconds));
                        showPositions();
                    }
                });
            }
        }).start();
    }

    public void pausePlayer() {
        // Removing stopAtEnd first keeps a manual pause from being followed by a stale timed
        // pause.
        getHandler().removeCallbacks(stopAtEnd);
        if (mediaPlayer != null && mediaPlayer.isPlaying())
            mediaPlayer.pause();
        if (playBtn != null)
            playBtn.setText(R.string.play);
    }

    /**
     * The file's length in ms, as the sliders' range.
     */
    public void setFileDuration(long durationMs) {
        // Ignored with a waveform, where mMaxPos is the frame count.
        if (!sliderMode)
            return;
        // Resets the selection to the whole file.
        mMaxPos = (int) durationMs;
        mStartPos = 0;
        mEndPos = mMaxPos;
        startSeekBar.setMax(mMaxPos);
        endSeekBar.setMax(mMaxPos);
        showPositions();
    }

    public void setFileInfo(String info) {
        fileInfoTxt.setText(info);
    }

    /**
     * Puts the editor into the screen's root: the waveform, the sliders, the times, the info line
     * and the play button.
     */
    public void setView(View root) {
        ((ViewGroup) root.findViewById(R.id.waveform_holder)).addView(mWaveformView);
        fileInfoTxt = root.findViewById(R.id.file_info_txt);
        startTimeTxt = root.findViewById(R.id.start_time_txt);
        endTimeTxt = root.findViewById(R.id.end_time_txt);
        startSeekBar = root.findViewById(R.id.start_seek_bar);
        endSeekBar = root.findViewById(R.id.end_seek_bar);
        playBtn = root.findViewById(R.id.play_btn);
        // One listener serves both sliders; only user drags change positions, so the setProgress
        // calls in showPositions do not feed back.
        SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser)
                    return;
                if (seekBar == startSeekBar)
                    mStartPos = progress;
                else
                    mEndPos = progress;
                showPositions();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        startSeekBar.setOnSeekBarChangeListener(seekBarListener);
        endSeekBar.setOnSeekBarChangeListener(seekBarListener);
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playSelection();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Releases before super.onDestroy, which then clears the Handler's pending callbacks.
        releasePlayer();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops when the screen leaves the foreground, but the player is kept.
        pausePlayer();
    }

    /**
     * Bars of the frames' loudness, the selection between the markers in another colour; a touch
     * moves the nearer marker to it.
     */
    public class WaveformView extends View {
        private final Paint paint = new Paint();
        private int[] amplitudes;
        private int minAmplitude;
        private int maxAmplitude;
        /**
         * Chosen on ACTION_DOWN and kept for the gesture, so a drag keeps moving the same marker
         * even past the other one.
         */
        private boolean movingStart;

        public WaveformView(Context context) {
            super(context);
        }

        public boolean isInitialized() {
            return amplitudes != null;
        }

        /**
         * Min and max are kept for scaling in onDraw; with null they keep old values, but onDraw
         * then returns early.
         */
        private void setAmplitudes(int[] amplitudes) {
            this.amplitudes = amplitudes;
            if (amplitudes != null) {
                minAmplitude = Integer.MAX_VALUE;
                maxAmplitude = 0;
                for (int amplitude : amplitudes) {
                    minAmplitude = Math.min(minAmplitude, amplitude);
                    maxAmplitude = Math.max(maxAmplitude, amplitude);
                }
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (amplitudes == null || mMaxPos == 0)
                return;
            int width = getWidth();
            int height = getHeight();
            // Marker x positions, scaled in long so pos times width cannot overflow.
            int startX = (int) ((long) mStartPos * width / mMaxPos);
            int endX = (int) ((long) mEndPos * width / mMaxPos);
            for (int x = 0; x < width; x++) {
                int peak = 0;
                // Each pixel takes the max of its share of frames, at least one; 2000 frames over
                // 500 px give frames 4x to 4x+3, and 300 frames over 600 px put each frame on two
                // pixels.
                for (int i = x * amplitudes.length / width; i < Math.max(x * amplitudes.length / width + 1,
                        (x + 1) * amplitudes.length / width); i++)
                    peak = Math.max(peak, amplitudes[i]);
                // The quietest frame gets height/(range+1) and the loudest fills the height; the
                // 1f terms avoid dividing by zero when all values are equal.
                float bar = height * (1f + peak - minAmplitude) / (1f + maxAmplitude - minAmplitude);
                // Min and max keep a selection coloured when the end lies before the start.
                paint.setColor(x >= Math.min(startX, endX) && x <= Math.max(startX, endX) ? Color.rgb(0x3F, 0x51, 0xB5) : Color.LTGRAY);
                canvas.drawLine(x, (height - bar) / 2, x, (height + bar) / 2, paint);
            }
            paint.setColor(Color.rgb(0x4C, 0xAF, 0x50));
            // Four-pixel strips centred on each marker.
            canvas.drawRect(startX - 2, 0, startX + 2, height, paint);
            paint.setColor(Color.rgb(0xF4, 0x43, 0x36));
            canvas.drawRect(endX - 2, 0, endX + 2, height, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // No touch is taken before a waveform is loaded and laid out.
            if (amplitudes == null || getWidth() == 0)
                return false;
            // Touch x is scaled to a frame and clamped to 0..mMaxPos, so dragging off an edge pins
            // the marker there.
            int pos = (int) Math.max(0, Math.min(mMaxPos, event.getX() * mMaxPos / getWidth()));
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                movingStart = Math.abs(pos - mStartPos) <= Math.abs(pos - mEndPos);
            if (movingStart)
                mStartPos = pos;
            else
                mEndPos = pos;
            showPositions();
            // Consuming the down event is what makes the view get the moves that follow.
            return true;
        }
    }
}
