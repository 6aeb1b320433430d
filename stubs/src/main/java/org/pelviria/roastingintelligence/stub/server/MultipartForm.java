/*
 * Stand-in for the remote roasting-data server (not the real server): reads the
 * multipart/form-data body of a helpdesk ticket. Only the JDK is used.
 */
package org.pelviria.roastingintelligence.stub.server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.pelviria.roastingintelligence.stub.server.StandInServer.ApiException;

/**
 * The parts of a multipart/form-data body, by field name.
 */
class MultipartForm {
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static final byte[] HEADER_END = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

    private final List<Part> _parts = new ArrayList<>();

    static class Part {
        final String name;
        final String filename;
        final byte[] data;

        Part(String name, String filename, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.data = data;
        }

        /** The entry names when the part is a zip archive, else null. */
        List<String> zipEntries() {
            List<String> names = new ArrayList<>();
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    names.add(entry.getName());
                }
            } catch (IOException ex) {
                return null;
            }
            return names.isEmpty() ? null : names;
        }
    }

    static MultipartForm parse(String contentType, byte[] body) {
        Matcher boundaryMatcher = contentType != null ? BOUNDARY.matcher(contentType) : null;
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data") || !boundaryMatcher.find()) {
            throw new ApiException(415, "multipart/form-data expected");
        }
        byte[] delimiter = ("--" + boundaryMatcher.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] partEnd = ("\r\n--" + boundaryMatcher.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        MultipartForm form = new MultipartForm();
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            // "--" after the delimiter closes the body
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2;
            int headerEnd = indexOf(body, HEADER_END, start);
            if (headerEnd < 0) {
                throw new ApiException(400, "Malformed multipart body");
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int dataStart = headerEnd + HEADER_END.length;
            int next = indexOf(body, partEnd, dataStart);
            if (next < 0) {
                throw new ApiException(400, "Malformed multipart body");
            }
            String name = null;
            String filename = null;
            for (String header : headers.split("\r\n")) {
                if (header.toLowerCase().startsWith("content-disposition:")) {
                    Matcher nameMatcher = NAME.matcher(header);
                    if (nameMatcher.find()) {
                        name = nameMatcher.group(1);
                    }
                    Matcher filenameMatcher = FILENAME.matcher(header);
                    if (filenameMatcher.find()) {
                        filename = filenameMatcher.group(1);
                    }
                }
            }
            form._parts.add(new Part(name, filename, Arrays.copyOfRange(body, dataStart, next)));
            pos = next + 2;
        }
        return form;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer: for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    String text(String name) {
        for (Part part : _parts) {
            if (name.equals(part.name)) {
                return new String(part.data, StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    List<Part> parts(String name) {
        List<Part> result = new ArrayList<>();
        for (Part part : _parts) {
            if (name.equals(part.name)) {
                result.add(part);
            }
        }
        return result;
    }
}
