package org.zenrilix.reader;

import android.content.Context;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Extracts the text of a policy file on the device: UTF-8 TXT (pages split on form feeds) or a PDF
 * with a text layer, page by page. Nothing is uploaded, and scans are not read.
 */
final class PolicyImport {
    private PolicyImport() {}

    static Result read(Context context, InputStream input, String displayName, String mimeType) throws ImportException {
        byte[] bytes;
        try {
            bytes = readBounded(input, 8 * 1024 * 1024);
        } catch (IOException e) {
            throw new ImportException("文件超过 8 MiB，请选择较小文件");
        }
        String name = displayName == null ? "" : displayName.toLowerCase(Locale.ROOT);
        boolean pdf = "application/pdf".equals(mimeType) || name.endsWith(".pdf")
                || bytes.length >= 5 && new String(bytes, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-");
        List<String> pages = pdf ? pdf(context, bytes) : text(bytes, mimeType, name);
        int characters = 0;
        boolean blank = true;
        for (String page : pages) {
            characters += page.length();
            blank &= page.trim().isEmpty();
        }
        if (characters > 100000) throw new ImportException("文字超过 100000 字符，未截取导入；请拆分后导入");
        if (blank) throw new ImportException("未提取到文字，可能是扫描件或图片；本版不做文字识别");
        return new Result(pages);
    }

    /** Reads the whole stream, failing once it grows past maxBytes. */
    static byte[] readBounded(InputStream input, int maxBytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = input.read(buffer)) != -1; ) {
            if (output.size() + read > maxBytes) throw new IOException("Size limit");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    private static List<String> text(byte[] bytes, String mimeType, String name) throws ImportException {
        // With no type given, anything that is not a PDF is read as text.
        if (mimeType != null && !mimeType.startsWith("text/plain") && !name.endsWith(".txt")) {
            throw new ImportException("仅支持 UTF-8 TXT 或文字版 PDF");
        }
        try {
            String text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
            if (text.startsWith("\uFEFF")) text = text.substring(1);
            List<String> pages = Arrays.asList(text.replace("\r\n", "\n").split("\f", -1));
            if (pages.size() > 40) throw new ImportException("文件超过 40 页，未截取导入；请拆分后导入");
            return pages;
        } catch (CharacterCodingException e) {
            throw new ImportException("文本不是 UTF-8 编码，请另存为 UTF-8 后导入");
        }
    }

    private static List<String> pdf(Context context, byte[] bytes) throws ImportException {
        PDFBoxResourceLoader.init(context);
        try (PDDocument document = PDDocument.load(bytes)) {
            if (document.isEncrypted()) throw new ImportException("PDF 已加密，请导入未加密的文字版 PDF");
            int count = document.getNumberOfPages();
            if (count > 40) throw new ImportException("文件超过 40 页，未截取导入；请拆分后导入");
            PDFTextStripper stripper = new PDFTextStripper();
            List<String> pages = new ArrayList<>();
            for (int page = 1; page <= count; page++) {
                stripper.setStartPage(page);
                stripper.setEndPage(page);
                pages.add(stripper.getText(document).trim());
            }
            return pages;
        } catch (InvalidPasswordException e) {
            throw new ImportException("PDF 已加密，请导入未加密的文字版 PDF");
        } catch (IOException e) {
            throw new ImportException("PDF 无法读取，请选择可用的文字版 PDF");
        }
    }

    static final class Result {
        final List<String> pages;

        Result(List<String> pages) { this.pages = Collections.unmodifiableList(new ArrayList<>(pages)); }
    }

    static final class ImportException extends Exception {
        ImportException(String message) { super(message); }
    }
}
