/*
 * Writes a small playlist metafile that points a player at a master video URL and limits playback
 * to one clip of it. writeMetafile picks RAM, SMIL or ASX from the mimetype, adds that extension
 * to the stored file name, creates the file in the temporary directory, and hands it to the
 * matching private writer. Each writer rebases the range's start and end on the parent start
 * before writing them. The SMIL and ASX writers pass the URL through escapeXmlAttribute, while the
 * RAM writer puts the URL in the file as given.
 */
package com.eldanex.server.video.util;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.video.VideoTimecodeRange;
import com.eldanex.video.VideoTimecodeUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A utility class to create and write a metafile used with video files. SMILE,
 * ASX, and RAM files are supported
 * 
 * 
 */
public class VideoMetafileHelper {

    private static final Log log = LogFactory.getLog(VideoMetafileHelper.class);
    /**
     * Master URL that every metafile format references; it is written as the SMIL src, the ASX Ref
     * href, or the start of the RAM line.
     */
    private String _masterUrl;
    private VideoTimecodeRange _timecodeRange;
    private String _mimetype;
    private String _fileLocation;
    /**
     * Base name without an extension; writeMetafile changes it by appending the chosen extension.
     */
    private String _fileName;

    /**
     * Stores the arguments without checking them, so mimetype and timecodeRange must be non-null
     * before writeMetafile or the writers dereference them.
     */
    public VideoMetafileHelper(
            String masterLocation,
            VideoTimecodeRange timecodeRange,
            String mimetype,
            String tmpFileLoc,
            String fileName) {
        _masterUrl = masterLocation;
        _timecodeRange = timecodeRange;
        _mimetype = mimetype;
        _fileLocation = tmpFileLoc;
        _fileName = fileName;
    }

    /**
     * Returns the created metafile, or null when either path check throws BaseTeamsException. An
     * IOException from createNewFile is only printed, and the writer still runs on the File
     * object. Each call appends another extension to _fileName, so a second call on one instance
     * would build a name such as clip.ram.ram.
     */
    public File writeMetafile() {
        log.trace(">>writeMetafile");

        File metafile = null;

        // RealMedia types and both AVI spellings are served through a RAM file; the comparisons
        // are exact and case-sensitive.
        if (_mimetype.equals("video/vnd.realvideo") || _mimetype.equals("video/x-pn-realvideo")
                || _mimetype.equals("audio/x-pn-realaudio") || _mimetype.equals("application/vnd.rn-realmedia")
                || _mimetype.equals("video/avi") || _mimetype.equals("video/x-avi")
                ) {
            _fileName = _fileName + ".ram";
        
            try {
                // The directory and the file name are each passed through FilenameConflictUtils
                // before the File is built; a rejection ends the method with null.
                metafile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(_fileLocation), FilenameConflictUtils.validateFilenameForPathTraversal(_fileName));
                // The boolean result is ignored; if the file already exists, the FileWriter in the
                // writer truncates and overwrites it.
                metafile.createNewFile();
            } catch (IOException e) {

                e.printStackTrace();
                }catch (BaseTeamsException bte){
                    return null;
                }
            ramFile(metafile);

        } else if (_mimetype.equals("video/quicktime")) {
            _fileName = _fileName + ".smil";

            try {
                metafile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(_fileLocation), FilenameConflictUtils.validateFilenameForPathTraversal(_fileName));
                metafile.createNewFile();
            } catch (IOException e) {

                e.printStackTrace();
                }catch (BaseTeamsException bte){
                    return null;
                }

            smilFile(metafile);
        } else if (_mimetype.equals("video/mpeg") || _mimetype.equals("video/mpeg2")
                || _mimetype.equals("video/mpg") || _mimetype.equals("video/x-ms-asf")
                || _mimetype.equals("video/x-ms-wmv") || _mimetype.equals("video/x-ms-wma")) {
            // MPEG and Windows Media types get an ASX playlist.
            _fileName = _fileName + ".asx";

            try {
                metafile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(_fileLocation), FilenameConflictUtils.validateFilenameForPathTraversal(_fileName));
                metafile.createNewFile();
            } catch (IOException e) {

                e.printStackTrace();
                }catch (BaseTeamsException bte){
                    return null;
                }

            asxFile(metafile);
        } else {
            // Any mimetype not matched above, including an empty string, falls back to SMIL like
            // QuickTime.
            _fileName = _fileName + ".smil";
            try {
                metafile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(_fileLocation), FilenameConflictUtils.validateFilenameForPathTraversal(_fileName));
                metafile.createNewFile();
            } catch (IOException e) {

                e.printStackTrace();
                }catch (BaseTeamsException bte){
                    return null;
                }

            smilFile(metafile);
        }
        
        
        log.trace("<<writeMetafile");

        return metafile;
    }

    /**
     * Writes the whole SMIL document as one line, because no newlines are written between the
     * fragments.
     */
    private void smilFile(File smilFile) {
        //smil
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(smilFile));
            writer.write("<smil>");
            writer.write("  <body>");
            writer.write("    <seq>");
            float framerate = 29.97f;
            
            // Clip bounds are made relative to the parent start; for example, start 5000, end
            // 10000 and parent start 2000 give 3000 and 8000 msec.
            long adjustedClipStartMsec = _timecodeRange.getStartMsec() - _timecodeRange.getParentStartMsec();
            long adjustedClipEndMsec = _timecodeRange.getEndMsec() - _timecodeRange.getParentStartMsec();
            
            
            framerate = _timecodeRange.getFramerate();
            
            
            // An offset of 0 is passed because the millisecond value is already relative; a null
            // result is treated below as no bound, and its attribute is left out.
            String clipStartSmpte = VideoTimecodeUtil.convertMsecWithOffsetToSmpte(adjustedClipStartMsec, 0, framerate);

             String clipEndSmpte = VideoTimecodeUtil.convertMsecWithOffsetToSmpte(adjustedClipEndMsec, 0, framerate);

            if (clipStartSmpte != null) {
                // Any ';' separator in the timecode becomes ':', so the smpte= value uses colons
                // only.
                clipStartSmpte = clipStartSmpte.replace(';', ':');
            }
            
            if (clipEndSmpte != null) {
                clipEndSmpte = clipEndSmpte.replace(';', ':');
            }
            


            StringBuffer buffer = new StringBuffer();
            
            buffer.append("       <video ");
            // A null URL comes back from escapeXmlAttribute as null, and the string concatenation
            // writes it as the text null.
            buffer.append("src=\""+ escapeXmlAttribute(_masterUrl)  +"\" fill=\"freeze\" ");
            
            log.debug("Starting to write Video");
            
            
            if (clipStartSmpte != null) {
                buffer.append("clip-begin=\"smpte=" + clipStartSmpte + "\" ");
            }
            
            if (clipEndSmpte != null) {
                buffer.append("clip-end=\"smpte=" + clipEndSmpte + "\"");
            }
            buffer.append("/>");
            writer.write(buffer.toString());
            
            writer.write("    </seq>");
            writer.write("  </body>");
            writer.write("</smil>");

            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes an ASX version 3 playlist with a single Entry whose StartTime and Duration come from
     * the relative clip range.
     */
    private void asxFile(File asxFile) {

        //asx

        try {

            BufferedWriter writer = new BufferedWriter(new FileWriter(asxFile));
            writer.write("<ASX version=\"3\">");
            String clipStartSmpte = null;
            String clipEndSmpte = null;

            float framerate = 29.97f;

            long adjustedClipStartMsec = _timecodeRange.getStartMsec() - _timecodeRange.getParentStartMsec();
            long adjustedClipEndMsec = _timecodeRange.getEndMsec() - _timecodeRange.getParentStartMsec();
            
            
            // ASX takes a length rather than an end point; with relative bounds of 3000 and 8000
            // the duration is 5000 msec.
            long durationMsec = adjustedClipEndMsec - adjustedClipStartMsec;

            framerate = _timecodeRange.getFramerate();
            clipStartSmpte = VideoTimecodeUtil.convertMsecWithOffsetToAsxSmpte(adjustedClipStartMsec, 0, framerate);

            clipEndSmpte = VideoTimecodeUtil.convertMsecWithOffsetToAsxSmpte(adjustedClipEndMsec, 0, framerate);


            StringBuffer buffer = new StringBuffer();
            buffer.append("  <Entry>");
            if (clipStartSmpte != null) {
                String asxClipBeginSmpte = VideoTimecodeUtil.convertMsecWithOffsetToAsxSmpte(adjustedClipStartMsec, 0, framerate);

                buffer.append("    <StartTime Value=\"" + asxClipBeginSmpte + "\" />");
            }
            // The end timecode only decides whether a Duration element is written; the value
            // itself is converted from durationMsec.
            if (clipEndSmpte != null) {
                
                String asxSmpteDuration = VideoTimecodeUtil.convertMsecWithOffsetToAsxSmpte(durationMsec, 0, framerate);
                
                buffer.append("    <Duration Value=\"" + asxSmpteDuration + "\" />");
            }
            buffer.append("     <Ref href=\"" + escapeXmlAttribute(_masterUrl)  + "\" />");
            buffer.append("   </Entry>");

            writer.write(buffer.toString());
            writer.write("</ASX>");

            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /*
     * 	Generate .ram meta file
     */
    private void ramFile(File ramFile) {
    
    
            //ram
            try {
                BufferedWriter writer = new BufferedWriter(new FileWriter(ramFile));
                StringBuilder url = new StringBuilder(_masterUrl);
                
                // The test uses the raw start, but the value appended is relative to the parent
                // start. Start 5000, end 10000 and parent start 2000 give
                // master?start="3000"&end="8000".
                if (_timecodeRange.getStartMsec() >= 0) {
                    url.append("?start=\"");
                    // As in the SMIL and ASX files, the RAM URL uses millisecond values made
                    // relative to the parent start.
                    url.append(_timecodeRange.getStartMsec() - _timecodeRange.getParentStartMsec());
                    url.append("\"");
                }
                
                // The end parameter is always joined with '&', so it follows the '?' added above
                // only when the start passed its own test.
                if (_timecodeRange.getEndMsec() >= 0) {
                    url.append("&end=\"");
                    url.append(_timecodeRange.getEndMsec() - _timecodeRange.getParentStartMsec());
                    url.append("\"");
                    
                }
                // The RAM file contains just this one URL line, with no trailing newline.
                writer.write(url.toString());
                writer.close();
            } catch (IOException e) {

                e.printStackTrace();
            }
        }

    /*
     * Escapes a value for use inside a double-quoted XML attribute.
     */
    private static String escapeXmlAttribute(String value) {
        // Null is passed through unchanged rather than turned into an empty string.
        if (value == null) {
            return null;
        }
        // The capacity starts at the input length; it grows automatically when entities make the
        // result longer.
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&':
                    escaped.append("&amp;");
                    break;
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '"':
                    escaped.append("&quot;");
                    break;
                // Apostrophes are escaped as well, so the result would also be valid inside a
                // single-quoted attribute.
                case '\'':
                    escaped.append("&apos;");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
