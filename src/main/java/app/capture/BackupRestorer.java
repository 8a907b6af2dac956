/*
 * Parses a full backup JSON document from a reader one character at a time, without building a
 * tree, and splits it into staged files inside a directory. restore drives the parse. Profiles are
 * re-serialized into profiles.json. Each target and the optional draft go through stageData, which
 * copies their fields and hands the photo string to stagePhoto, which decodes it into a file named
 * by its SHA-256 hash under photos. All helpers share the one-character lookahead behind peek and
 * next, so each must consume exactly its own value. Only after the whole input has been checked is
 * manifest.json written, listing the staged files.
 */
package app.capture;

import app.dispatch.PluginHost;
import com.elnevio.ballistics.ElneVioStoragePlugin;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;

/**
 * Streams a full JSON backup into separate staged files (profiles, targets, draft, photos)
 * and writes a manifest describing them.
 */
public final class BackupRestorer {
    /**
     * Shared sink for values that are parsed only to validate and skip them; writeLiteral and
     * copyValue still write into it.
     */
    public static final NullWriter discard = new NullWriter();
    public final BufferedReader reader;
    public final File stagingDir;
    public final PluginHost host;
    /**
     * targetIds and targetPhotos are parallel lists: entry i of each belongs to the target staged
     * as target-i.json.
     */
    public final ArrayList targetIds = new ArrayList();
    public final ArrayList targetPhotos = new ArrayList();
    /**
     * Lets a target id seen earlier in the same restore be rejected.
     */
    public final HashSet seenTargetIds = new HashSet();
    /**
     * Hash part returned by stageData for the draft; read only when hasDraft is true.
     */
    public String draftPhoto;
    public boolean hasDraft;
    // -2 means no character has been read ahead yet
    public int lookahead = -2;

    public BackupRestorer(BufferedReader reader, File stagingDir, PluginHost host) {
        this.reader = reader;
        this.stagingDir = stagingDir;
        this.host = host;
    }

    /**
     * The staging directory must exist or be creatable. The top level must be one object, and any
     * malformed, repeated, oversized or incomplete input throws IOException. This method does not
     * remove files it staged before a failure.
     */
    public static void restore(BufferedReader reader, File stagingDir, PluginHost host) throws IOException, NoSuchAlgorithmException {
        if (stagingDir.mkdirs() || stagingDir.isDirectory()) {
            BackupRestorer restorer = new BackupRestorer(reader, stagingDir, host);
            // Character codes are ASCII: 123 is '{', 125 '}', 58 ':', 44 ',', 91 '[', 93 ']' and
            // 34 '"'.
            restorer.expect(123);
            boolean hasProfiles = false;
            boolean hasTargets = false;
            String format = null;
            HashSet topKeys = new HashSet();
            if (!restorer.accept(125)) {
                while (true) {
                    String key = restorer.readString();
                    // A key longer than 256 characters, or any key once more than 4096 keys are
                    // recorded, is rejected, bounding topKeys; a repeated key is rejected too.
                    if (key.length() > 256) {
                        throw new IOException("Duplicate backup field");
                    }
                    if (topKeys.size() > 4096 || !topKeys.add(key)) {
                        throw new IOException("Duplicate backup field");
                    }
                    restorer.expect(58);
                    int section;
                    // Maps the key to a section number; unknown keys become -1 and their values
                    // are validated and discarded.
                    switch (key) {
                        case "targets":
                            section = 0;
                            break;
                        case "format":
                            section = 1;
                            break;
                        case "profiles":
                            section = 2;
                            break;
                        case "draft":
                            section = 3;
                            break;
                        default:
                            section = -1;
                            break;
                    }
                    NullWriter discardWriter = discard;
                    switch (section) {
                        case 0:
                            // targets must be an array whose elements are objects.
                            restorer.expect(91);
                            if (!restorer.accept(93)) {
                                while (true) {
                                    // Checked before each element, so a 1001st target is refused
                                    // before any of it is read.
                                    if (restorer.targetIds.size() < 1000) {
                                        restorer.expect(123);
                                        String id = null;
                                        String photoRef = null;
                                        HashSet targetKeys = new HashSet();
                                        if (!restorer.accept(125)) {
                                            while (true) {
                                                // The same length, count and duplicate limits as at
                                                // the top level apply to each target's keys.
                                                String targetKey = restorer.readString();
                                                if (targetKey.length() > 256) {
                                                    throw new IOException("Duplicate target field");
                                                }
                                                if (targetKeys.size() > 4096 || !targetKeys.add(targetKey)) {
                                                    throw new IOException("Duplicate target field");
                                                }
                                                restorer.expect(58);
                                                if (targetKey.equals("id")) {
                                                    id = restorer.readString();
                                                } else if (targetKey.equals("data")) {
                                                    // The data object is staged under the target's
                                                    // index: the third target, seen while size is 2,
                                                    // goes to target-2.json, and photoRef receives the
                                                    // photo hash.
                                                    photoRef = restorer.stageData("target-" + restorer.targetIds.size() + ".json");
                                                } else {
                                                    // Other target fields are validated at depth 1 and
                                                    // dropped.
                                                    restorer.copyValue(discardWriter, 1);
                                                }
                                                if (restorer.accept(125)) {
                                                    break;
                                                }
                                                restorer.expect(44);
                                            }
                                        }
                                        // Each target needs an id of 1 to 64 letters, digits or
                                        // hyphens, unique across the backup, plus a data object.
                                        // The id enters seenTargetIds inside this condition; a
                                        // null or badly formed id short-circuits before add.
                                        if (id == null || !id.matches("[a-zA-Z0-9-]{1,64}") || !restorer.seenTargetIds.add(id) || photoRef == null) {
                                            throw new IOException("Invalid or duplicate target identity");
                                        } else {
                                            restorer.targetIds.add(id);
                                            restorer.targetPhotos.add(photoRef);
                                            // Progress is reported to the host's target with the
                                            // running count, for example 1, 2, 3…; without a host
                                            // it is skipped.
                                            if (restorer.host != null) {
                                                ElneVioStoragePlugin.notifyRestoreProgress((ElneVioStoragePlugin) restorer.host.target, restorer.targetIds.size());
                                            }
                                            if (restorer.accept(93)) {
                                                // A closing ']' after an element ends the array;
                                                // otherwise a ',' must follow.
                                                hasTargets = true;
                                                break;
                                            } else {
                                                restorer.expect(44);
                                            }
                                        }
                                    } else {
                                        throw new IOException("Backup supports up to 1000 targets");
                                    }
                                }
                            } else {
                                // An empty array also marks targets as present, so a backup with
                                // zero targets passes validation.
                                hasTargets = true;
                                break;
                            }
                            break;
                        case 1:
                            // format must be a string; its value is compared only after the whole
                            // document is read.
                            format = restorer.readString();
                            break;
                        case 2:
                            // Profiles are re-serialized rather than copied byte for byte, with
                            // 4194304 (4 MiB) passed as maxBytes.
                            SizeLimitedWriter output = restorer.createWriter("profiles.json", 4194304);
                            try {
                                restorer.copyValue(output, 0);
                            } catch (Throwable th) {
                                try {
                                    output.close();
                                } catch (Throwable th2) {
                                    th.addSuppressed(th2);
                                }
                                throw th;
                            }
                            output.close();
                            hasProfiles = true;
                            break;
                        case 3:
                            // The draft may be null, detected by peeking for 'n' (110); any other
                            // value goes to stageData, which requires an object.
                            restorer.skipWhitespace();
                            if (restorer.peek() == 110) {
                                // Consumes the literal null and checks it character by character.
                                restorer.writeLiteral("null", discardWriter);
                            } else {
                                restorer.draftPhoto = restorer.stageData("draft.json");
                                restorer.hasDraft = true;
                            }
                            break;
                        default:
                            restorer.copyValue(discardWriter, 0);
                            break;
                    }
                    // After each field, '}' ends the object; otherwise a ',' must follow.
                    if (!restorer.accept(125)) {
                        restorer.expect(44);
                    } else {
                        break;
                    }
                }
            }
            // Any non-whitespace after the closing brace makes peek return something other than
            // -1, and the check below fails.
            restorer.skipWhitespace();
            // The format string must match exactly, and both profiles and targets must have
            // appeared; draft is optional.
            if (restorer.peek() != -1 || !"ElneVio full backup v1".equals(format) || !hasProfiles || !hasTargets) {
                throw new IOException("Invalid or incomplete ElneVio full backup");
            }
            // Created only after validation passes, with 1048576 (1 MiB) as maxBytes.
            SizeLimitedWriter manifest = restorer.createWriter("manifest.json", 1048576);
            try {
                manifest.write("{\"format\":\"ElneVio staged backup v1\",\"profiles\":\"profiles.json\",\"targets\":[");
                for (int i = 0; i < restorer.targetIds.size(); i++) {
                    if (i > 0) {
                        manifest.write(44);
                    }
                    // For i = 0 with photo hash h, the entry reads
                    // {"id":"…","metadata":"target-0.json","photo":"photos/h.txt"}, matching the
                    // names stageData and stagePhoto used.
                    manifest.write("{\"id\":" + quote((String) restorer.targetIds.get(i)) + ",\"metadata\":\"target-" + i + ".json\",\"photo\":\"photos/" + ((String) restorer.targetPhotos.get(i)) + ".txt\"}");
                }
                manifest.write("],\"draft\":");
                // The draft entry points at draft.json and its photo, or is null when no draft
                // object was given.
                if (restorer.hasDraft) {
                    manifest.write("{\"metadata\":\"draft.json\",\"photo\":\"photos/" + restorer.draftPhoto + ".txt\"}");
                } else {
                    manifest.write("null");
                }
                manifest.write(125);
            } catch (Throwable th3) {
                try {
                    manifest.close();
                } catch (Throwable th4) {
                    th3.addSuppressed(th4);
                }
                throw th3;
            }
            manifest.close();
        } else {
            throw new IOException("Could not create restore staging space");
        }
    }

    /**
     * Skips whitespace, then consumes one character, which must equal expectedChar; end of input
     * (-1) also fails.
     */
    public final void expect(int expectedChar) throws IOException {
        skipWhitespace();
        if (next() != expectedChar) {
            throw new IOException("Invalid backup JSON");
        }
    }

    /**
     * Opens a UTF-8 writer on a file in the staging directory, truncating any existing file of
     * that name; the caller must close it.
     */
    public final SizeLimitedWriter createWriter(String name, long maxBytes) throws FileNotFoundException {
        return new SizeLimitedWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(this.stagingDir, name)), StandardCharsets.UTF_8)), maxBytes);
    }

    /**
     * Consumes literal from the input character by character and writes it whole only once all of
     * it matched, so a mismatch throws before anything is written.
     */
    public final void writeLiteral(String literal, Writer output) throws IOException {
        for (int i = 0; i < literal.length(); i++) {
            if (next() != literal.charAt(i)) {
                throw new IOException("Invalid JSON value");
            }
        }
        output.write(literal);
    }

    /**
     * Consumes the character only when it matches, so a false result leaves the input unchanged
     * apart from skipped whitespace.
     */
    public final boolean accept(int expectedChar) throws IOException {
        skipWhitespace();
        if (peek() != expectedChar) {
            return false;
        }
        next();
        return true;
    }

    /**
     * Reads at most one character and caches it until next clears the cache. End of input (-1) is
     * cached as well, so repeated peeks at the end keep returning -1 without reading again.
     */
    public final int peek() throws IOException {
        if (this.lookahead == -2) {
            this.lookahead = this.reader.read();
        }
        return this.lookahead;
    }

    /** Decodes the next string value into a photo file named by its SHA-256; returns "hash:length". */
    public final String stagePhoto() throws IOException, NoSuchAlgorithmException {
        // Photos are staged in a photos subdirectory created on first use.
        File photosDir = new File(this.stagingDir, "photos");
        if (photosDir.isDirectory() || photosDir.mkdirs()) {
            // Bytes go to a uniquely named temporary file first, because the final name is known
            // only once the hash is complete.
            File temporary = new File(photosDir, UUID.randomUUID() + ".tmp");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // One-element arrays let the sink update counters and a flag that are read back after
            // it returns; photoLength[0] becomes the length in the result.
            long[] photoLength = new long[1];
            long[] dataCount = new long[1];
            StringBuilder header = new StringBuilder();
            boolean[] hasPhoto = new boolean[1];
            // DigestOutputStream updates the digest on each write, so it sees exactly the bytes in
            // the file; try-with-resources flushes and closes before the digest is read.
            try (BufferedOutputStream output = new BufferedOutputStream(new DigestOutputStream(new FileOutputStream(temporary), digest))) {
                readStringTo(new Base64PhotoSink(photoLength, hasPhoto, header, dataCount, output));
            }
            // Fails unless the sink set hasPhoto and dataCount is non-zero.
            if (hasPhoto[0] && dataCount[0] != 0) {
                StringBuilder hex = new StringBuilder();
                // Each digest byte becomes two lowercase hex digits, giving a 64-character name.
                for (byte b : digest.digest()) {
                    hex.append(String.format(Locale.US, "%02x", new Object[]{Byte.valueOf(b)}));
                }
                File destination = new File(photosDir, hex + ".txt");
                // If identical content is already staged, the existing file is kept and the
                // temporary is deleted, so duplicate photos are stored once.
                if (destination.exists()) {
                    if (!temporary.delete()) {
                        throw new IOException("Could not finish staged photo");
                    }
                } else if (!temporary.renameTo(destination)) {
                    throw new IOException("Could not finish staged photo");
                }
                // A photo with hash h and length 1234 returns "h:1234", which stageData splits at
                // the colon.
                return hex.toString() + ":" + photoLength[0];
            }
            throw new IOException("Missing backup photo");
        } else {
            throw new IOException("Could not stage photo");
        }
    }

    /** Copies a session object into the given file, replacing its photo data with a staged photo reference. */
    public final String stageData(String fileName) throws IOException, NoSuchAlgorithmException {
        // Returns only the hash half of stagePhoto's result. Fields keep their order, and
        // photoData is replaced in place by a photoRef object; 1048576 is passed as maxBytes.
        String staged = null;
        SizeLimitedWriter output = createWriter(fileName, 1048576);
        try {
            expect(123);
            output.write(123);
            HashSet keys = new HashSet();
            if (!accept(125)) {
                while (true) {
                    String key = readString();
                    if (key.length() > 256) {
                        throw new IOException("Duplicate session field");
                    }
                    if (keys.size() > 4096 || !keys.add(key)) {
                        throw new IOException("Duplicate session field");
                    }
                    expect(58);
                    // A photoRef key in the input is refused, so a session must carry inline
                    // photoData.
                    if (key.equals("photoRef")) {
                        throw new IOException("Backup must contain its actual photograph");
                    } else if (!key.equals("photoData")) {
                        output.write(quote(key));
                        output.write(58);
                        // Other fields are copied at depth 1, so their nesting counts toward
                        // copyValue's 64-level limit.
                        copyValue(output, 1);
                    } else {
                        // photoData must be a string; a second photoData key is already stopped by
                        // the duplicate check above.
                        staged = stagePhoto();
                        String[] parts = staged.split(":");
                        // Splitting "h:1234" gives parts[0] = h for both path and sha256, and
                        // parts[1] = 1234 for length.
                        output.write("\"photoRef\":{\"format\":\"elnevio-photo-ref-v1\",\"path\":\"elnevio-photos/" + parts[0] + ".txt\",\"sha256\":\"" + parts[0] + "\",\"length\":" + parts[1] + "}");
                    }
                    if (accept(125)) {
                        break;
                    }
                    expect(44);
                    output.write(44);
                }
            }
            output.write(125);
        } catch (Throwable th) {
            try {
                output.close();
            } catch (Throwable th2) {
                th.addSuppressed(th2);
            }
            throw th;
        }
        output.close();
        // Checked after the file is closed: each session object must contain photoData.
        if (staged == null) {
            throw new IOException("A target photograph is missing");
        }
        return staged.split(":")[0];
    }

    /**
     * Passes a PluginHost built around the builder as the sink, then reads the decoded text back
     * from the builder.
     */
    public final String readString() throws IOException {
        StringBuilder text = new StringBuilder();
        readStringTo(new PluginHost(25, text));
        return text.toString();
    }

    /**
     * Expects an opening quote, then passes each decoded character to sink until the closing
     * quote. Control characters below 32, unknown escapes and end of input inside the string all
     * throw.
     */
    public final void readStringTo(CharSink sink) throws IOException {
        expect(34);
        while (true) {
            int c = next();
            if (c < 0) {
                throw new IOException("Incomplete backup string");
            } else if (c == 34) {
                return;
            } else {
                if (c < 32) {
                    throw new IOException("Invalid character in backup string");
                } else if (c == 92) {
                    c = next();
                    // \", \/ and \\ stand for themselves, so c already holds the right character.
                    if (!(c == 34 || c == 47 || c == 92)) {
                        if (c == 98) {
                            c = 8;
                        } else if (c == 102) {
                            c = 12;
                        } else if (c == 110) {
                            c = 10;
                        } else if (c == 114) {
                            c = 13;
                        } else if (c == 116) {
                            c = 9;
                        } else if (c != 117) {
                            throw new IOException("Invalid string escape");
                        } else {
                            int value = 0;
                            for (int i = 0; i < 4; i++) {
                                int digit = Character.digit((char) next(), 16);
                                if (digit < 0) {
                                    throw new IOException("Invalid Unicode escape");
                                }
                                value = (value * 16) + digit;
                            }
                            c = value;
                        }
                    }
                }
                sink.writeChar((char) c);
            }
        }
    }

    /**
     * Returns the pending or freshly read character and clears the cache, so the next peek reads
     * again.
     */
    public final int next() throws IOException {
        int out = peek();
        this.lookahead = -2;
        return out;
    }

    /** Validates one JSON value and re-serializes it to the writer. */
    public final void copyValue(Writer output, int depth) throws IOException {
        if (depth <= 64) {
            skipWhitespace();
            int first = peek();
            // Strings are decoded and re-encoded with quote, so their escapes may differ from the
            // input.
            if (first == 34) {
                output.write(quote(readString()));
            } else if (first == 123) {
                expect(123);
                output.write(123);
                HashSet keys = new HashSet();
                if (!accept(125)) {
                    while (true) {
                        String key = readString();
                        if (key.length() > 256) {
                            throw new IOException("Duplicate backup key");
                        }
                        if (keys.size() > 4096 || !keys.add(key)) {
                            throw new IOException("Duplicate backup key");
                        }
                        expect(58);
                        output.write(quote(key));
                        output.write(58);
                        copyValue(output, depth + 1);
                        if (accept(125)) {
                            output.write(125);
                            return;
                        } else {
                            expect(44);
                            output.write(44);
                        }
                    }
                } else {
                    output.write(125);
                }
            } else if (first == 91) {
                // Consumes '[' directly, since peek already confirmed it.
                next();
                output.write(91);
                if (!accept(93)) {
                    while (true) {
                        copyValue(output, depth + 1);
                        if (accept(93)) {
                            output.write(93);
                            return;
                        } else {
                            expect(44);
                            output.write(44);
                        }
                    }
                } else {
                    output.write(93);
                }
            } else if (first == 116) {
                writeLiteral("true", output);
            } else if (first == 102) {
                writeLiteral("false", output);
            } else if (first == 110) {
                writeLiteral("null", output);
            } else {
                // Anything else is read as a number: characters from - + . e E 0-9 are collected,
                // and the whole run must match the JSON number grammar, so 1.5e3 passes while 01
                // or +1 fails. An unexpected character yields an empty run and also fails.
                StringBuilder number = new StringBuilder();
                while (true) {
                    int c = peek();
                    if (c == 45 || c == 43 || c == 46 || c == 101 || c == 69 || (c >= 48 && c <= 57)) {
                        // Throws once more than 128 characters are already collected.
                        if (number.length() > 128) {
                            throw new IOException("Invalid backup number");
                        }
                        number.append((char) next());
                    } else if (number.toString().matches("-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?")) {
                        output.write(number.toString());
                        return;
                    } else {
                        throw new IOException("Invalid JSON value");
                    }
                }
            }
        } else {
            throw new IOException("Backup nesting is too deep");
        }
    }

    /**
     * Skips only the four JSON whitespace characters: space, newline, carriage return and tab.
     */
    public final void skipWhitespace() throws IOException {
        while (peek() == 32 || peek() == 10 || peek() == 13 || peek() == 9) {
            next();
        }
    }

    public static String quote(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\"' || c == '\\') {
                out.append('\\');
            } else if (c < ' ' || c >= 127) {
                out.append(String.format(Locale.US, "\\u%04x", new Object[]{Integer.valueOf(c)}));
                continue;
            }
            out.append(c);
        }
        out.append('\"');
        return out.toString();
    }
}
