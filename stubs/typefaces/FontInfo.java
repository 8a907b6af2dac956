// Stand-in for androidx.core's FontsContractCompat.FontInfo: the fetch result code and the font file.
package typefaces;

import java.io.File;

public final class FontInfo {
    public final int resultCode;
    public final File source;

    public FontInfo(int resultCode, File source) {
        this.resultCode = resultCode;
        this.source = source;
    }
}
