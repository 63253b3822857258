/*
 * Runs a bundled ffmpeg executable as a child process to probe, convert, trim, crop, overlay, mix
 * and join media files, and composites still frames with Android bitmaps. Each command method
 * builds an argument array and passes it to runCommand or runCommandAudio, which copy the
 * executable from the app assets into the files directory when it is absent, mark it executable
 * with chmod and put its path first; execCommand then starts it with stderr merged into stdout and
 * returns all output as one string. The probes read video size, duration and frame rate out of
 * that text. A static break flag, read after each output line and in the frame loop, lets another
 * thread cut a running command short, and the static bitrate string is shared by most re-encoding
 * commands.
 */
package com.zenvavo.ffmpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.zenvavo.helpers.LoggerHelper;
import com.zenvavo.helpers.ResourceManager;
import com.zenvavo.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class VideoProcessor {

    /**
     * Read by both execCommand variants after each output line and by ovelayVideo's loop; when
     * true they stop. Only the three ffmpeg probes reset it to false, so a stop request stays in
     * force for all later non-probe commands until it is cleared.
     */
    private static boolean breakAll = false;
    private static StopProcess mStopProcess;


    public static void setOnStopProcess(StopProcess _stop) {
        mStopProcess = _stop;
    }

    /**
     * Synchronized on the class, so the flag can be set from another thread while a command's
     * output is being read on this one.
     */
    public synchronized static boolean isBreakAll() {
        return breakAll;
    }

    public synchronized static void setBreakAll(boolean _breakAll) {
        breakAll = _breakAll;

    }

    /**
     * Passed as the -b:v value to most re-encoding commands; being public, static and mutable, a
     * change affects every later call.
     */
    public static String mVideoBitrate = "1500000";

    /**
     * Running ffmpeg with an input and no output makes it print the stream description, which is
     * parsed here. Text from the first "Video:" is split on commas and the third field on "x":
     * "Video: h264 (High), yuv420p, 1280x720, ..." gives (1280, 720). Returns (-1, -1) when the
     * marker or fields are missing. Parse errors are swallowed, and if only the height fails to
     * parse, x is already set while y stays -1.
     */
    public static Point getVideoSizeFfmpeg(Context _context, String _video) {
        // Clears any earlier stop request so the read loop does not end before the stream line
        // arrives.
        setBreakAll(false);
        Point pnt = new Point(-1, -1);
        String _ret = runCommand(_context, new String[]{"-y",
                "-i", _video,});
        int markerIndex = _ret.indexOf("Video:");
        try {
            if (markerIndex >= 0) {

                String info = _ret.substring(markerIndex);
                String[] fields = info.split("\\,");
                LoggerHelper.w(String.class, "Subs " + _ret.substring(markerIndex));
                if (fields.length > 2) {
                    LoggerHelper.w(String.class, "X " + fields[2]);

                    String[] sizes = fields[2].split("x");
                    if (sizes.length == 2) {

                        pnt.x = Integer.parseInt(sizes[0].trim());
                        pnt.y = Integer.parseInt(sizes[1].trim());

                    }
                }


            }
        } catch (Exception e) {
        }
        return pnt;
    }

    /**
     * Returns the text between "Duration:" and the next comma, trimmed: "Duration: 00:01:05.32,
     * start: 0.0" gives "00:01:05.32". Returns "" when the marker is absent.
     */
    public static String getVideoLength(Context _context, String _video) {
        setBreakAll(false);
        String _ret = runCommand(_context, new String[]{"-y",
                "-i", _video,});
        int markerIndex = _ret.indexOf("Duration:");
        try {
            if (markerIndex >= 0) {

                // 9 is the length of "Duration:", so the value starts right after the marker.
                String info = _ret.substring(markerIndex + 9);
                String[] fields = info.split("\\,");
                LoggerHelper.w(String.class, "Dura " + _ret.substring(markerIndex));
                if (fields.length > 0) {
                    LoggerHelper.w(String.class, "X " + fields[0]);

                    return fields[0].trim();
                }
            }
        } catch (Exception e) {
        }

        return "";
    }

    /**
     * Unlike the other probes this has no try block: output without "fps" leaves a negative end
     * index, so substring throws, and text that is not a number makes parseFloat throw.
     */
    public static float getVideoFPS(Context _context, String _video) {
        setBreakAll(false);
        String _ret = runCommand(_context, new String[]{
                "-i", _video,});
        int markerIndex = _ret.indexOf("fps");
        int from = 0;
        int to = markerIndex - 2;
        for (int i = to; i > 0; i--) {
            if (_ret.charAt(i) == ' ') {
                from = i;
                break;
            }
        }
        String res = _ret.substring(from, to).trim();
        return Float.parseFloat(res);


    }

    /**
     * Decodes the audio of _from into 16-bit little-endian PCM, 44100 Hz, two channels; "-y"
     * overwrites _to if it exists.
     */
    public static void unpackAudioStreamWav(Context _context, String _from, String _to) {
        String _ret = runCommand(_context, new String[]{"-y",
                "-i", _from,
                "-acodec", "pcm_s16le",
                "-ar", "44100",
                "-ac", "2",
                _to
        });
    }

    /**
     * On KitKat and newer both inputs are mixed with amix, and duration=longest makes the output
     * as long as the longer input; _from and _len are used only on older versions. On older
     * versions bare positional arguments go to the executable, with the larger file (by byte
     * length) first, then the destination, start and length.
     */
    public static void mixAudio(Context _context, String _src, String _over, String _dst, int _from, int _len) {
        String _ret = "";

        File file1 = new File(_src);
        File file2 = new File(_over);
        Log.e("LEN", "1 " + file1.length() + " 2 " + file2.length());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String[] cmd = new String[]{"-i", _src, "-i", _over, "-filter_complex", "amix=inputs=2:duration=longest", _dst};
            _ret = runCommandAudio(_context, cmd);

        } else {
            if (file1.length() > file2.length()) {


                _ret = runCommandAudio(_context,
                        new String[]{
                                _src,
                                _over,
                                _dst,
                                _from + "",
                                _len + ""

                        });
            } else {
                _ret = runCommandAudio(_context,
                        new String[]{
                                _over,
                                _src,

                                _dst,
                                _from + "",
                                _len + ""

                        });
            }
        }
        Log.e("HSI_FFMPEG", "" + _ret);
    }

    /**
     * Copies the video stream unchanged and encodes the audio to AAC; "-strict experimental" is
     * needed on ffmpeg builds whose native AAC encoder is flagged experimental.
     */
    public static void muxVideoAudio(Context _context, String _video, String _audio, String _dest) {
        String _ret = runCommand(_context, new String[]{"-y",
                "-i", _video,
                "-i", _audio,
                "-vcodec", "copy",
                "-acodec", "aac",
                "-strict", "experimental",
                _dest});
    }


    /**
     * Lists codecs first and discards that output, then transcodes; System.exit(0) at the end
     * terminates the whole app process.
     */
    public static void testProc(Context _context, String _in, String _out) {
        System.currentTimeMillis();
        String _ret = runCommand(_context, new String[]{"-codecs"});
        _ret = runCommand(_context, new String[]{"-y",
                "-i", _in,

                "-vcodec", "mpeg4",
                "-g", "600",

                "-b:v", "2000",

                "-acodec", "aac",
                "-strict", "experimental",
                _out});
        System.exit(0);
    }

    public static void resizePNG(Context _context, String Src, int w, int h) {

        // For w=320, h=180 this gives "scale=320:180"; the output path is the same as the input
        // path.
        String scale = String.format("scale=%d:%d", w, h);

        String _ret = runCommand(_context, new String[]{"-y", "-i", Src, "-vf", scale, Src});
    }

    /**
     * ffmpeg picks the output format from the extension of _mp3.
     */
    public static void wavToMp3(Context _context, String _wav, String _mp3) {

        String _ret = runCommand(_context, new String[]{"-y",
                "-i", _wav,
                _mp3});
    }

    /**
     * The thumbnail path is the full input name plus ".jpg", e.g. "clip.mp4" gives "clip.mp4.jpg";
     * one 320x180 frame is taken at 0.5 s. The path is returned whether or not ffmpeg wrote the
     * file.
     */
    public static String getThumbnailFromFile(Context _context, String _name) {
        String nameout = _name.concat(".jpg");
        String _ret = runCommand(_context, new String[]{"-y",
                "-i", _name,
                "-ss", "00:00:00.500",
                "-s", "320x180",
                "-vframes", "1",
                nameout});
        return nameout;
    }


    /**
     * Repeats a single image as 30 fps video for _dur seconds.
     */
    public static void createVideoFromImage(Context _context, String _img, String _video, float _dur) {

        String _ret = runCommand(_context, new String[]{"-y",
                "-loop", "1",
                "-i", _img,
                "-r", "30",
                "-t", String.format("%.2f", _dur).replace(",", "."),
                "-b:v", mVideoBitrate,
                _video
        });
    }

    /**
     * Only _animation is read; it is re-encoded to mpeg4 video with AAC audio and written over
     * _video.
     */
    public static void joinAnimationWithVideo(Context _context, String _video, String _animation) {
        String _ret = runCommand(_context, new String[]{"-y",
                "-i", _animation,
                "-r", "30",
                "-vcodec", "mpeg4",
                "-g", "600",
                "-b:v", mVideoBitrate,
                "-acodec", "aac",
                "-strict", "experimental",
                _video
        });
    }

    /**
     * Five ffmpeg passes, each reading the file the previous one wrote, so the order matters: both
     * inputs are re-encoded at 30 fps, joined with the concat: protocol (a byte-level join, which
     * works only for formats that can be concatenated as files), re-encoded with PCM audio, and
     * finally encoded to mpeg4 with AAC audio into _video.
     */
    public static void joinVideoFile(Context _context,
                                     String _video,
                                     String _add,
                                     String _tmp1,
                                     String _tmp2,
                                     String _tmp3,
                                     String _tmp4) {

        runCommand(_context, new String[]{"-y",
                "-i", _video,
                "-r", "30",

                "-b:v", mVideoBitrate,
                _tmp1
        });

        runCommand(_context, new String[]{"-y",
                "-i", _add,
                "-r", "30",

                "-b:v", mVideoBitrate,
                _tmp2
        });

        runCommand(_context, new String[]{"-y",
                "-i", "concat:" + _tmp1 + "|" + _tmp2,
                "-b:v", mVideoBitrate,
                _tmp3
        });

        runCommand(_context, new String[]{"-y",
                "-i", _tmp3,
                "-b:v", mVideoBitrate,

                "-acodec", "pcm_s16le",
                "-ar", "44100",
                "-ac", "2",
                _tmp4
        });

        runCommand(_context, new String[]{"-y",
                "-i", _tmp4,
                "-r", "30",
                "-vcodec", "mpeg4",
                "-g", "600",
                "-b:v", mVideoBitrate,
                "-acodec", "aac",
                "-strict", "experimental",
                _video
        });


    }

    /**
     * Runs only the first pass of joinVideoFile; together with joinVideoFile2 to joinVideoFile5 it
     * lets a caller run the passes one at a time. They must run in order with the same temporary
     * paths.
     */
    public static void joinVideoFile1(Context _context,
                                      String _video,
                                      String _add,
                                      String _tmp1,
                                      String _tmp2,
                                      String _tmp3,
                                      String _tmp4) {

        runCommand(_context, new String[]{"-y",
                "-i", _video,
                "-r", "30",

                "-b:v", mVideoBitrate,
                _tmp1
        });


    }


    /**
     * Second pass: re-encodes _add at 30 fps into _tmp2.
     */
    public static void joinVideoFile2(Context _context,
                                      String _video,
                                      String _add,
                                      String _tmp1,
                                      String _tmp2,
                                      String _tmp3,
                                      String _tmp4) {


        runCommand(_context, new String[]{"-y",
                "-i", _add,
                "-r", "30",

                "-b:v", mVideoBitrate,
                _tmp2
        });


    }

    /**
     * Third pass: joins _tmp1 and _tmp2 with the concat: protocol into _tmp3, so both earlier
     * passes must have finished.
     */
    public static void joinVideoFile3(Context _context,
                                      String _video,
                                      String _add,
                                      String _tmp1,
                                      String _tmp2,
                                      String _tmp3,
                                      String _tmp4) {

        runCommand(_context, new String[]{"-y",
                "-i", "concat:" + _tmp1 + "|" + _tmp2,
                "-b:v", mVideoBitrate,
                _tmp3
        });


    }

    /**
     * Fourth pass: re-encodes _tmp3 with 16-bit PCM stereo 44100 Hz audio into _tmp4.
     */
    public static void joinVideoFile4(Context _context,
                                      String _video,
                                      String _add,
                                      String _tmp1,
                                      String _tmp2,
                                      String _tmp3,
                                      String _tmp4) {

        runCommand(_context, new String[]{"-y",
                "-i", _tmp3,
                "-b:v", mVideoBitrate,

                "-acodec", "pcm_s16le",
                "-ar", "44100",
                "-ac", "2",
                _tmp4
        });

    }

    /**
     * Final pass: encodes _tmp4 to mpeg4 video with AAC audio, overwriting _video.
     */
    public static void joinVideoFile5(Context _context,
                                      String _video,
                                      String _add,
                                      String _tmp1,
                                      String _tmp2,
                                      String _tmp3,
                                      String _tmp4) {

        runCommand(_context, new String[]{"-y",
                "-i", _tmp4,
                "-r", "30",
                "-vcodec", "mpeg4",
                "-g", "600",
                "-b:v", mVideoBitrate,
                "-acodec", "aac",
                "-strict", "experimental",
                _video
        });


    }

    /**
     * Assumes 30 fps with integer division: frame 75 gives 2, padded to "02", so "00:00:02", and
     * frame 1830 gives "00:01:01". The input is videoName + ".mov"; "-y" overwrites the frame of an
     * earlier call.
     */
    public static String getImageFrameFromVideo(Context _context, String videoName, int frameNumber) {

        DecimalFormat tmpSeconds = new DecimalFormat("#.###");
        tmpSeconds.setRoundingMode(RoundingMode.HALF_DOWN);

        String numSeconds = tmpSeconds.format(frameNumber / 30 % 60);
        if (frameNumber / 30 % 60 < 10) {
            numSeconds = "0" + numSeconds;
        }
        String videoFile = videoName.concat(".mov");
        String frameImage = videoName.concat(".png");
        runCommand(_context, new String[]{"-y",
                "-i", videoFile,
                "-ss", "00:" + getSecString(frameNumber / 1800) + ":" + numSeconds,
                "-r", "1",
                "-t", "1",
                frameImage
        });
        return frameImage;
    }

    public static void testMPG(Context _context, String in, String out) {
        String _ret = runCommand(_context, new String[]{"-codecs"});
        _ret = runCommand(_context, new String[]{
                "-y",
                "-i", in,
                "-b:v", mVideoBitrate,
                "-r", "30",
                out});

    }

    /**
     * Seeks to one second before the reported end and writes every remaining frame as a numbered
     * JPEG, then returns the highest-numbered one.
     */
    public static String getLastFrame(Context _context, String _name) {
        String length = getVideoLength(_context, _name);
        // The hundredths are kept; "00:01:05.32" becomes "00:01:04.32", and "00:01:00.10" borrows
        // into "00:00:59.10".
        String result = length.substring(length.length() - 2);
        // Decrement the duration before its last two digits, borrowing through non-digit separators;
        // a seconds or minutes field borrows to 59
        boolean shift = true;
        for (int i = length.length() - 3; i >= 0; i--) {
            try {
                if (shift) {
                    int last = Integer.parseInt("" + length.charAt(i));
                    last--;
                    if (last < 0) {
                        last += (i > 0 && length.charAt(i - 1) == ':') ? 6 : 10;
                        shift = true;
                    } else shift = false;
                    result = last + result;
                } else result = length.charAt(i) + result;

            } catch (Exception e) {
                result = length.charAt(i) + result;
            }
        }
        Log.w("FFMPEG", "NEW LENGTH " + result);
        // Forms an image-sequence output pattern, so ffmpeg writes one numbered JPEG per frame.
        String nameout = _name.concat(".%000d.jpg");
        String _ret = "";
        // A leading 9 means the borrow ran through every digit, which only happens when the
        // duration is under one second ("00:00:00.45" becomes "99:59:59.45"). In that case every
        // frame is extracted without seeking.
        if (result.startsWith("9")) {
            _ret = runCommand(_context, new String[]{"-y",
                    "-i", _name,
                    "-q:v", "1",
                    nameout});
        } else {

            _ret = runCommand(_context, new String[]{"-y",
                    "-i", _name,
                    "-ss", result,
                    "-q:v", "1",
                    nameout});
        }

        // The frames are written next to _name, so they are found only when _name lies in the temp
        // folder.
        return getMaxFrameAndClearFolder(ResourceManager.getTempFolder(_context));
    }

    /**
     * Deletes files whose paths end in "jpg" or "mpg", without checking for a dot. listFiles
     * returns null when the folder does not exist, and the loop then throws.
     */
    public static void clearFolder(String _folder) {
        File dir = new File(_folder);
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].getAbsolutePath().endsWith("jpg") || files[i].getAbsolutePath().endsWith("mpg")) {
                files[i].delete();

            }
        }
    }

    /**
     * The part before the final extension is read as the frame number: "/tmp/clip.mp4.37.jpg"
     * gives 37. The highest number wins, and on ties the later file in the listing wins. Every
     * other ".jpg" in the folder is then deleted, including files from other calls and names like
     * "clip.mp4.jpg" whose number fails to parse. If no file yields a number, bigname stays null
     * and the log line throws.
     */
    private static String getMaxFrameAndClearFolder(String _folder) {
        Log.w("FFMPEG", "LOOK IN TO  " + _folder);

        File dir = new File(_folder);
        File[] files = dir.listFiles();
        int number = 0;
        File bigname = null;
        for (int i = 0; i < files.length; i++) {
            String[] nameParts = files[i].getAbsolutePath().split("\\.");
            Log.w("FFMPEG", "tst " + files[i].getAbsolutePath() + " len " + nameParts.length);
            if (nameParts.length > 2) {
                Log.w("FFMPEG", "need " + nameParts[nameParts.length - 2]);
                try {
                    int frameNumber = Integer.parseInt(nameParts[nameParts.length - 2]);
                    if (frameNumber >= number) {
                        number = frameNumber;
                        bigname = files[i];
                    }
                } catch (Exception e) {

                }
            }
        }
        for (int i = 0; i < files.length; i++) {
            if (bigname != files[i]) {
                if (files[i].getAbsolutePath().endsWith(".jpg"))
                    files[i].delete();
            }
        }
        Log.w("FFMPEG", "LAST FRAME " + bigname.getAbsolutePath());
        return bigname.getAbsolutePath();
    }


    /**
     * Drops audio and re-encodes to mpeg4 at 30 fps with the shared bitrate; each output line goes
     * to _listener as it is read.
     */
    public static void liftFPS(Context _context, String _source, String _dest, ConsoleOutLineListener _listener) {
        String _ret = runCommand(_context, new String[]{"-i", _source,
                "-an",
                "-r", "30",
                "-vcodec", "mpeg4",
                "-b:v", mVideoBitrate,
                _dest}, _listener);


    }

    /**
     * Drops audio and copies the video stream unchanged, without changing the frame rate.
     */
    public static void liftFPS(Context _context, String _source, String _dest) {
        String _ret = runCommand(_context, new String[]{"-i", _source,
                "-an",
                "-vcodec", "copy",
                _dest});


    }

    /**
     * _from is in milliseconds. The overlay's video is scaled to size (a w:h filter value) and
     * laid on the main video from the top-left. Its audio, delayed by the whole seconds of _from,
     * is mixed with the main audio. _dest must contain ".mp4"; otherwise the temporary path equals
     * _dest and the final delete removes the result.
     */
    public static void overlayVideoNew(Context _context,
                                       String _source,
                                       String _dest,
                                       String _overlay,
                                       int _from,
                                       String size, ConsoleOutLineListener _listener) {

        // Only for logging; 75500 ms gives min 1, sec 15, millisec 500, i.e. "00:01:15.500".
        float secAll = _from;
        int min = (int) (secAll / 60000);
        int sec = (int) ((secAll - min * 60000) / 1000);
        int millisec = (int) (secAll - (min * 60000 + sec * 1000));
        String resFrom = "00:" + String.format("%02d", min) + ":" + String.format("%02d", sec) + "." + String.format("%03d", millisec);



        LoggerHelper.e(_context, "_from = " + _from);
        LoggerHelper.e(_context, "resFrom: " + resFrom);


        // Whole seconds: 12345 ms gives 12000 and then "12", used both as the input offset and as
        // the length of the leading silence.
        Integer itOffsetAndAdelayVal = ((int) Math.floor(_from / 1000)) * 1000;
        String itOffsetAndAdelayValStr = String.valueOf(itOffsetAndAdelayVal/1000);

        // First write a copy of the source with mono audio
        String _ret = runCommand(_context, new String[]{
                        "-y",
                        "-i", _source,
                        "-ac", "1",
                        "-vcodec", "copy",
                        "-acodec", "copy",
                        _dest.replace(".mp4", "_mono.mp4")},
                _listener);


        // Duplicates the arguments of the real command below only so they can be logged; keep both
        // in step.
        String[] loggedArgs = new String[]{
                "-y",
                "-i", _dest.replace(".mp4", "_mono.mp4"),
                "-itsoffset", itOffsetAndAdelayValStr,
                "-i", _overlay,
                "-filter_complex", "aevalsrc=0:d=" + itOffsetAndAdelayValStr + "[s1];[s1][1:a]concat=n=2:v=0:a=1[ovrla];[1:v]scale=" + size + "[ovrl];[0:v][ovrl]overlay=eof_action=pass[outv];[0:a][ovrla]amix[outa]",
                "-map", "[outv]"
                , "-map", "[outa]"
                , "-c:v", "mpeg4"
                , "-strict", "experimental"
                , "-qscale:v", "10"

                , _dest};

        String commandLine = "ffmpeg ";
        for (int i = 0; i < loggedArgs.length; i++)
            commandLine = commandLine + " " + loggedArgs[i];

        LoggerHelper.e(_context, "COMMAND " + commandLine);


        // -itsoffset shifts the overlay's timestamps by N seconds. aevalsrc makes N seconds of
        // silence, and concat puts it before the overlay audio so amix hears it at N.
        // eof_action=pass keeps showing the main video after the overlay ends.
        _ret = runCommand(_context, new String[]{
                        "-y",
                        "-i", _dest.replace(".mp4", "_mono.mp4"),

                        "-itsoffset", itOffsetAndAdelayValStr,
                        "-i", _overlay,

                        "-filter_complex", "aevalsrc=0:d=" + itOffsetAndAdelayValStr + "[s1];[s1][1:a]concat=n=2:v=0:a=1[ovrla];[1:v]scale=" + size + "[ovrl];[0:v][ovrl]overlay=eof_action=pass[outv];[0:a][ovrla]amix[outa]",
                        "-map", "[outv]", "-map", "[outa]",
                        "-c:v", "mpeg4",
                        "-strict",
                        "experimental",
                        "-qscale:v", "10",

                        _dest},
                _listener);

        // remove temp file
        File fdelete = new File(_dest.replace(".mp4", "_mono.mp4"));
        fdelete.delete();

    }

    /**
     * Appends _concatVideo after _source with the concat filter, taking streams 0 and 1 of each
     * input as video and audio, so both files need that stream layout. qscale 1 asks for the
     * finest fixed quantizer.
     */
    public static void concatenateSplashScreenAfterVideo(Context _context,
                                                         String _source,
                                                         String _dest,
                                                         String _concatVideo,
                                                         String size, ConsoleOutLineListener _listener) {

        String _ret = runCommand(_context, new String[]{
                        "-y",
                        "-i", _source,
                        "-i", _concatVideo,
                        "-filter_complex", "[0:0] [0:1] [1:0] [1:1] concat=n=2:v=1:a=1 [v] [a]",
                        "-map", "[v]", "-map", "[a]",
                        "-c:v", "mpeg4",
                        "-strict", "experimental",
                        "-qscale:v", "1",
                        _dest},
                _listener);

        LoggerHelper.e(_context, "wrote final file: " + _dest);

    }

    /**
     * _from is in milliseconds and becomes an "00:MM:SS.mmm" input offset for the overlay, which
     * is scaled to 1280x720 and placed at 0:0.
     */
    public static void overlayVideo1(Context _context, String _source, String
            _dest, String _overlay, int _from, ConsoleOutLineListener _listener) {

        float secAll = _from;
        int min = (int) (secAll / 60000);
        int sec = (int) ((secAll - min * 60000) / 1000);
        int millisec = (int) (secAll - (min * 60000 + sec * 1000));
        String resFrom = "00:" + String.format("%02d", min) + ":" + String.format("%02d", sec) + "." + String.format("%03d", millisec);


        LoggerHelper.e(_context, "_from = " + _from);


        String _ret = runCommand(_context, new String[]{
                        "-y",
                        "-i", _source,
                        "-an",
                        "-itsoffset", resFrom,
                        "-i", _overlay,
                        "-filter_complex", "[1:v]scale=1280:720 [ovrl], [0:v][ovrl]overlay=0:0[outv]" +
                        ";[0:a][1:a]amix[outa]",
                        "-map", "[outv]",
                        "-map", "[outa]",
                        "-c:v copy -c:a aac -strict experimental",
                        "-an",
                        "-vcodec", "mpeg4",
                        "-g", "600",
                        "-b:v", mVideoBitrate,
                        "-map", "0:0",
                        _dest},
                _listener);


    }


    /**
     * _from is a frame number at 30 fps: 2000 frames gives 66 s, i.e. "00:01:06.000". Minutes are
     * written as "0" + min, so the format holds only under ten minutes.
     */
    public static void overlayVideo(Context _context, String _source, String _dest, String _overlay, int _from) {
        int secAll = _from / 30;
        int min = secAll / 60;
        int sec = secAll % 60;
        String resFrom = "00:0" + min + ":" + getSecString(sec) + ".000";

        String _ret = runCommand(_context, new String[]{
                "-y",
                "-i", _source,
                "-an",

                "-r", "30",

                "-itsoffset", resFrom,
                "-i", _overlay,
                "-filter_complex", "overlay",


                "-an",

                "-vcodec", "mpeg4",
                "-g", "600",

                "-b:v", mVideoBitrate,

                "-r", "30",
                "-map", "0:0",
                _dest});


    }

    /**
     * Pads to two digits: 7 gives "07", 42 stays "42".
     */
    private static String getSecString(int sec) {
        return sec < 10 ? "0" + sec : "" + sec;
    }

    /**
     * "-r" before "-i" is an input option, so it sets the rate at which the source, such as an
     * image sequence, is read.
     */
    public static void processVideoFrames(Context _context, String _source, String _dest) {

        String _ret = runCommand(_context, new String[]{
                "-r", "30",
                "-y",
                "-i", _source,
                _dest});
    }

    /**
     * rParam becomes the input frame rate through Float.toString, e.g. 29.97f gives "29.97"; it
     * comes before "-i", so it applies to the source.
     */
    public static void packVideoFrames(Context _context, String _source, String _dest, float rParam) {

        String _ret = runCommand(_context, new String[]{
                "-r", Float.toString(rParam),
                "-y",
                "-ab", "192k",
                "-i", _source,
                _dest});


    }

    /**
     * The decoded source is copied as a mutable ARGB_8888 bitmap so a Canvas can draw on it. The
     * overlay is resized to the source size and drawn at 0,0, and the result is written back over
     * _source as PNG, which ignores the quality value. Failures such as an undecodable file
     * (decodeFile returns null) are caught and printed.
     */
    public static void ovelayImageFrame(Context _context, String _source, String _over) {
        try {
            Log.w("OVERLAY", "frame " + _source + " " + _over);
            final Bitmap bitmap_src = BitmapFactory.decodeFile(_source).copy(Bitmap.Config.ARGB_8888, true);
            Bitmap bitmap_ovr = BitmapFactory.decodeFile(_over);
            Canvas canvas = new Canvas(bitmap_src);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setColor(Color.BLACK);

            bitmap_ovr = Utils.getResizedBitmap(bitmap_ovr, bitmap_src.getWidth(), bitmap_src.getHeight());

            canvas.drawBitmap(bitmap_ovr, 0, 0, paint);
            File file = new File(_source);
            FileOutputStream fOut = new FileOutputStream(file);
            bitmap_src.compress(Bitmap.CompressFormat.PNG, 85, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called by ovelayVideo for each frame with the source, overlay and output paths.
     */
    public static native void overlayFrameNative(String source, String overlay, String dest);

    /**
     * _source and _over are format patterns with an integer placeholder. Source frame i is paired
     * with overlay frame i - from_frame and written back to the source path. The first loop pass
     * is skipped: for from_frame 10 and to_frame 15, frames 12, 13 and 14 get overlay frames 2, 3
     * and 4. The loop ends early when the break flag is set.
     */
    public static void ovelayVideo(Context _context, String _source, String _over, int from_frame, int to_frame) {
        boolean first = true;
        for (int i = from_frame + 1; i < to_frame && !isBreakAll(); i++) {
            if (first)
                first = false;
            else
                overlayFrameNative(String.format(_source, i),
                        String.format(_over, i - from_frame),
                        String.format(_source, i));
        }
    }

    /**
     * Times are whole seconds: from 5 to 12 gives "-ss 5s -t 7s". Both are placed before "-i", so
     * they seek and limit the input.
     */
    public static void trimCropVideo(Context _context, String _source, String _dest, int _time_from, int _time_to) {
        int mLength = _time_to - _time_from;
        String _ret = runCommand(_context, new String[]{
                "-y",
                "-acodec", "copy",
                "-vcodec", "copy",
                "-ss", _time_from + "s",
                "-t", mLength + "s",
                "-i", _source,
                _dest});
    }

    /**
     * Scales straight to the target size without keeping the aspect ratio; audio is copied.
     */
    public static void cropAspectVideo(Context _context, String _source, String _dest, int _dst_width, int _dst_height) {
        String mFilter = "scale=" + _dst_width + ":" + _dst_height;

        String _ret = runCommand(_context, new String[]{
                "-y",
                "-i", _source,
                "-vf", mFilter,
                "-vcodec", "mpeg4",
                "-g", "600",
                "-b:v", mVideoBitrate,
                "-acodec", "copy",
                _dest});
    }

    /**
     * Scales by the larger of the two factors so the frame covers the target, rounds both sides
     * down to multiples of 8, then crops the centre. Example: 1280x720 to 720x720 gives aspects 1
     * and 1.78, so scale is 1 and the filter is "scale=1280:720,crop=720:720:280:0". Negative
     * offsets, possible after rounding, are clamped to 0.
     */
    public static void cropAspectVideo(Context _context, String _source, String _dest, int _src_width, int _src_height, int _dst_width, int _dst_height) {
        float aspectDst = (float) _dst_width / (float) _dst_height;
        float aspectSrc = (float) _src_width / (float) _src_height;
        float scale;
        if (aspectDst > aspectSrc)
            scale = (float) _dst_width / (float) _src_width;
        else
            scale = (float) _dst_height / (float) _src_height;
        int cropw = (int) ((float) _src_width * scale);
        cropw = (cropw / 8) * 8;
        int croph = (int) ((float) _src_height * scale);
        croph = (croph / 8) * 8;
        int cropx = (cropw - _dst_width) / 2;
        int cropy = (croph - _dst_height) / 2;
        cropx = cropx < 0 ? 0 : cropx;
        cropy = cropy < 0 ? 0 : cropy;

        String mCrop = "crop=" + _dst_width + ":" + _dst_height + ":" + cropx + ":" + cropy;
        String mSize = "scale=" + cropw + ":" + croph;
        String mFilter = mSize + "," + mCrop;

        String _ret = runCommand(_context, new String[]{
                "-y",
                "-i", _source,
                "-vf", mFilter,
                "-vcodec", "mpeg4",
                "-g", "600",
                "-b:v", mVideoBitrate,
                "-acodec", "copy",
                _dest});
    }

    /**
     * The passed source size is ignored; the size is measured with getVideoSize. Portrait sources
     * keep their width and landscape ones their height, and the other side follows the target
     * aspect. Example: 1920x1080 to 720x1280 gives aspect 0.5625, width (int) 607.5 = 607 and x
     * offset 656, so the filter is "crop=607:1080:656:0,scale=720:1280".
     */
    public static void cropAspectVideo2(Context _context, String _source, String _dest, int _src_width_, int _src_height_, int _dst_width, int _dst_height) {
        Point point = getVideoSize(_context, _source);
        int _src_width = point.x;
        int _src_height = point.y;
        LoggerHelper.w(String.class, "VID SIZE NEW " + _src_width + " " + _src_height + " NEED" + _dst_width + " " + _dst_height);
        float aspectDst = (float) _dst_width / (float) _dst_height;

        int newWidth;
        int newHeight;
        if (((float) _src_width / (float) _src_height) < 1) {
            newWidth = _src_width;
            newHeight = (int) ((float) newWidth / aspectDst);
        } else {
            newHeight = _src_height;
            newWidth = (int) ((float) newHeight * aspectDst);
        }

        int cropx = (_src_width - newWidth) / 2;
        int cropy = (_src_height - newHeight) / 2;
        LoggerHelper.w(String.class, "crop " + newWidth + " " + newHeight + " " + cropx + " " + cropy);
        String mCrop = "crop=" + newWidth + ":" + newHeight + ":" + cropx + ":" + cropy;

        String mSize = "scale=" + _dst_width + ":" + _dst_height;
        String mFilter = mCrop + "," + mSize;

        String _ret = runCommand(_context, new String[]{
                "-y",
                "-i", _source,
                "-r", "30",
                "-vf", mFilter,
                "-vcodec", "mpeg4",
                "-g", "600",
                "-b:v", mVideoBitrate,
                "-acodec", "copy",
                _dest});
    }

    /**
     * Starts from the size of a frame decoded by MediaMetadataRetriever, then replaces it with
     * ffmpeg's reported size whenever both values are non-negative. The probe runs twice, 100 ms
     * apart, and a valid second result wins. If no frame can be decoded, getFrameAtTime returns
     * null and bmp.getWidth() throws.
     */
    public static Point getVideoSize(Context _context, String _url) {
        Point ret = new Point();

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(_url);

        Bitmap bmp = retriever.getFrameAtTime();
        int videoWidth = bmp.getWidth();
        int videoHeight = bmp.getHeight();
        bmp.recycle();
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        ret.x = videoWidth;
        ret.y = videoHeight;
        Point ffmpegSize = getVideoSizeFfmpeg(_context, _url);

        if (ffmpegSize.x >= 0 && ffmpegSize.y >= 0) {
            ret = ffmpegSize;
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        ffmpegSize = getVideoSizeFfmpeg(_context, _url);
        if (ffmpegSize.x >= 0 && ffmpegSize.y >= 0) {
            ret = ffmpegSize;
        }

        return ret;


    }

    /**
     * Example: {"-y", "-i", "a.mp4"} becomes {"<files dir>/ffmpegpie", "-y", "-i", "a.mp4"}. The
     * copy is skipped when the executable already exists, but chmod runs on every call.
     */
    private static String runCommand(Context _context, String[] _command) {


        Log.e("DATA0", "" + Environment.getDataDirectory());
        Log.e("DATA1", "" + _context.getFilesDir());

        String mPath = _context.getFilesDir().getAbsolutePath();

        File filesDir = new File(mPath);
        filesDir.mkdirs();
        String[] _cmd = new String[_command.length + 1];

        copyFile("ffmpeg/ffmpegpie", "ffmpegpie", _context, mPath);
        execCommand(new String[]{"/system/bin/chmod", "755", mPath + "/ffmpegpie"});


        _cmd[0] = mPath + "/ffmpegpie";
        for (int i = 0; i < _command.length; i++)
            _cmd[i + 1] = _command[i];

        return execCommand(_cmd);


    }

    /**
     * Called once per output line, synchronously on the thread that runs the command, before the
     * break flag is checked.
     */
    public interface ConsoleOutLineListener {

        public void onLineObtained(String _line);
    }

    /**
     * Same as the other runCommand, but passes each output line to _listener while it is read.
     */
    private static String runCommand(Context _context, String[] _command, ConsoleOutLineListener _listener) {


        Log.e("DATA0", "" + Environment.getDataDirectory());
        Log.e("DATA1", "" + _context.getFilesDir());

        String mPath = _context.getFilesDir().getAbsolutePath();

        File filesDir = new File(mPath);
        filesDir.mkdirs();
        String[] _cmd = new String[_command.length + 1];

        copyFile("ffmpeg/ffmpegpie", "ffmpegpie", _context, mPath);
        execCommand(new String[]{"/system/bin/chmod", "755", mPath + "/ffmpegpie"});


        _cmd[0] = mPath + "/ffmpegpie";
        for (int i = 0; i < _command.length; i++)
            _cmd[i + 1] = _command[i];

        return execCommand(_cmd, _listener);


    }

    /**
     * Same steps as runCommand without the directory logging; mixAudio uses it.
     */
    private static String runCommandAudio(Context _context, String[] _command) {


        String mPath = _context.getFilesDir().getAbsolutePath();

        File filesDir = new File(mPath);
        filesDir.mkdirs();
        String[] _cmd = new String[_command.length + 1];
        copyFile("ffmpeg/ffmpegpie", "ffmpegpie", _context, mPath);
        execCommand(new String[]{"/system/bin/chmod", "755", mPath + "/ffmpegpie"});
        _cmd[0] = mPath + "/ffmpegpie";
        for (int i = 0; i < _command.length; i++)
            _cmd[i + 1] = _command[i];

        return execCommand(_cmd);


    }


    /**
     * A failure to start becomes a RuntimeException. Lines are read until end of output or until
     * the break flag is set. Each line is logged, handed to the listener and appended without a
     * separator. The finally block kills the process, which ends ffmpeg when reading stopped
     * early.
     */
    private static String execCommand(String[] _command, ConsoleOutLineListener _listener) {
        String _ret = "";

        StringBuilder builder = new StringBuilder();
        for (String s : _command) {
            builder.append(s);
        }


        java.lang.Process process = null;
        try {
            process = new ProcessBuilder()
                    .command(_command)
                    .redirectErrorStream(true)
                    .start();
        } catch (IOException e1) {
            throw new RuntimeException(e1);
        }

        try {
            InputStream in = process.getInputStream();
            process.getOutputStream();


            InputStreamReader isr = new InputStreamReader(in);
            BufferedReader br = new BufferedReader(isr);
            try {
                String ret = null;
                while ((ret = br.readLine()) != null) {
                    LoggerHelper.w("CMD ", "" + ret);
                    if (_listener != null) {
                        _listener.onLineObtained(ret);
                    }
                    _ret += ret;
                    if (isBreakAll()) {
                        LoggerHelper.e("", "isBreakAll = " + isBreakAll());
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }


        } finally {

            process.destroy();
        }
        return _ret;
    }

    /**
     * stderr is merged into stdout so that ffmpeg's banner (duration, stream sizes) is read. Output
     * lines are joined with no separator, and reading stops early when the break flag is set.
     */
    private static String execCommand(String[] _command) {
        StringBuilder builder = new StringBuilder();
        for (String s : _command) {
            builder.append(s);
        }
        // Logs the executable and arguments joined with no spaces.
        Log.e("HSI_FFMPEG", builder.toString());
        String _ret = "";

        java.lang.Process process = null;
        try {
            process = new ProcessBuilder()
                    .command(_command)
                    .redirectErrorStream(true)
                    .start();
        } catch (IOException e1) {
            throw new RuntimeException(e1);
        }

        try {
            InputStream in = process.getInputStream();
            process.getOutputStream();


            InputStreamReader isr = new InputStreamReader(in);
            BufferedReader br = new BufferedReader(isr);
            try {
                String ret = null;
                while ((ret = br.readLine()) != null) {
                    _ret += ret;
                    if (isBreakAll()) {
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }


        } finally {

            // Kills the process, which matters when the loop stopped on the break flag before
            // ffmpeg finished.
            process.destroy();
        }
        return _ret;
    }

    /**
     * Copies the asset to _folder/_name only when that file is missing, so an existing file is
     * kept as it is. An IOException becomes a RuntimeException.
     */
    private static void copyFile(String assetPath, String _name, Context _context, String _folder) {
        File _file = new File(_folder, _name);
        if (!_file.exists())
            try {
                InputStream in = _context.getAssets().open(assetPath);

                FileOutputStream out = new FileOutputStream(new File(_folder, _name));

                byte[] buffer = new byte[4 * 1024]; // To hold file contents
                int read; // How many bytes in buffer

                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                out.close();
                in.close();
            } catch (IOException e) {

                throw new RuntimeException(e);
            }
    }

    /**
     * Same copy, but the target is assetPath inside the files directory; a nested assetPath needs
     * its parent folders to exist, or opening the output fails with a RuntimeException.
     */
    private static void copyFile(String assetPath, Context _context) {
        File _file = new File(_context.getFilesDir(), assetPath);
        if (!_file.exists())
            try {
                InputStream in = _context.getAssets().open(assetPath);

                FileOutputStream out = new FileOutputStream(new File(_context.getFilesDir(), assetPath));

                byte[] buffer = new byte[4 * 1024]; // To hold file contents
                int read; // How many bytes in buffer

                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                out.close();
                in.close();
            } catch (IOException e) {

                throw new RuntimeException(e);
            }
    }

}
