/*
 * Turns an http or https image URL into a local file path and downloads only when no non-empty
 * cached copy exists. The file name joins the URL's SHA-256 hex, an underscore and a
 * safe-character name taken from the URL path, so a given URL always maps to the same file.
 * downloadCachedImage runs the steps in order: input and scheme checks, cache directory, name
 * building, disk lookup, URL validation, download and write. Each failed step returns null.
 */
package cn.jpush.android.floatcontent;

import android.content.Context;
import android.text.TextUtils;

import cn.jpush.android.helper.Logger;
import cn.jpush.android.net.HttpDownloader;
import cn.jpush.android.utils.FileUtils;
import cn.jpush.android.utils.UrlUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 远程图片下载，并以 {@code SHA-256(url)_文件名} 缓存到磁盘。
 */
public final class FloatPicDownloader {

    /**
     * Matches runs of anything outside ASCII letters, digits, dot, underscore and hyphen;
     * sanitizeFileName replaces each run with one underscore.
     */
    private static final Pattern UNSAFE_NAME_PATTERN = Pattern.compile("[^a-zA-Z0-9._-]+");

    /**
     * 磁盘命中则直接返回路径；未命中时经 {@code checkValidImageUrl} 校验后再下载。
     *
     * @return 本地缓存文件路径，失败时为 null
     */
    public static String downloadCachedImage(Context context, String urlPath, int readTimeoutMs) {
        if (context == null || TextUtils.isEmpty(urlPath)) {
            return null;
        }
        if (!isHttpUrl(urlPath)) {
            return null;
        }
        final Context app = context.getApplicationContext();
        final String parentDir = FileUtils.getCacheDir(app, "jg_float_noti_pic_sha256");
        if (TextUtils.isEmpty(parentDir)) {
            Logger.info("FloatMessageNotiPicDl", "cache dir unavailable");
            return null;
        }

        // Null only when SHA-256 is unavailable; otherwise 64 lowercase hex characters that keep
        // apart different URLs sharing a file name.
        final String sha256Hex = sha256Hex(urlPath);
        if (TextUtils.isEmpty(sha256Hex)) {
            return null;
        }
        // 文件名为空时回退为 img 前缀加由 URL 派生的名字
        String fileNamePart = extractFileName(urlPath);
        if (TextUtils.isEmpty(fileNamePart)) {
            final String digest = UrlUtils.digest(urlPath);
            fileNamePart = "img" + (digest != null ? digest : "");
        }
        // Sanitizing can empty a name, e.g. "%%%" becomes "_" and then "" once edge underscores
        // are trimmed, so the fallback runs again.
        fileNamePart = sanitizeFileName(fileNamePart);
        if (TextUtils.isEmpty(fileNamePart)) {
            final String digest = UrlUtils.digest(urlPath);
            fileNamePart = "img" + (digest != null ? digest : "");
        }
        final String fileName = sha256Hex + "_" + fileNamePart;
        final String cachePath = parentDir + fileName;

        final File cached = new File(cachePath);
        // A zero-length file counts as a miss, so an empty file at this path is downloaded again
        // and overwritten.
        if (cached.isFile() && cached.length() > 0) {
            Logger.debug("FloatMessageNotiPicDl", "disk cache hit urlPath=" + urlPath);
            Logger.debug("FloatMessageNotiPicDl", "disk cache hit path=" + cachePath);
            return cachePath;
        }

        // Validation runs only on a miss; a file already on disk is returned without rechecking
        // the URL.
        if (!UrlUtils.checkValidImageUrl(urlPath, false)) {
            Logger.info("FloatMessageNotiPicDl", "checkValidImageUrl failed url=" + urlPath);
            return null;
        }

        final byte[] imgBytes = HttpDownloader.download(
                app, urlPath, "jg_float_noti_pic", 2, readTimeoutMs);
        if (imgBytes == null || imgBytes.length == 0) {
            return null;
        }
        // On a failed write the downloaded bytes are dropped, so the next call downloads again.
        if (!FileUtils.writeFile(cachePath, imgBytes)) {
            Logger.info("FloatMessageNotiPicDl", "createImgFile failed path=" + cachePath);
            return null;
        }
        Logger.info("FloatMessageNotiPicDl", "createImgFile urlPath=" + urlPath);
        Logger.info("FloatMessageNotiPicDl", "createImgFile path=" + cachePath);
        return cachePath;
    }

    private static String extractFileName(String imgPathUrl) {
        if (TextUtils.isEmpty(imgPathUrl)) {
            return "";
        }
        try {
            String path = imgPathUrl;
            int q = path.indexOf('?');
            if (q >= 0) {
                path = path.substring(0, q);
            }
            int h = path.indexOf('#');
            if (h >= 0) {
                path = path.substring(0, h);
            }
            int slash = path.lastIndexOf('/');
            if (slash >= 0) {
                path = path.substring(slash + 1);
            }
            path = path.trim();
            if (path.isEmpty() || ".".equals(path) || "..".equals(path)) {
                return "";
            }
            return path;
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String sanitizeFileName(String raw) {
        if (TextUtils.isEmpty(raw)) {
            return "";
        }
        final Matcher m = UNSAFE_NAME_PATTERN.matcher(raw);
        final String replaced = m.replaceAll("_");
        // Original underscores can sit beside a replaced run, e.g. "a_ b" becomes "a__b" and then
        // "a_b".
        String s = replaced.replaceAll("_+", "_");
        s = s.replaceAll("^_+|_+$", "");
        final int max = 120;
        if (s.length() > max) {
            // The cut at 120 can leave trailing underscores, which are trimmed again, so the
            // result may be shorter than 120.
            s = s.substring(0, max).replaceAll("_+$", "");
        }
        return s;
    }

    private static boolean isHttpUrl(String imgPathUrl) {
        return imgPathUrl.regionMatches(true, 0, "http://", 0, 7)
                || imgPathUrl.regionMatches(true, 0, "https://", 0, 8);
    }

    private static String sha256Hex(String input) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            final byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            final StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // %02x on a byte prints its unsigned two-digit value, e.g. (byte) -1 gives "ff",
                // so each of the 32 bytes adds exactly two characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (final NoSuchAlgorithmException e) {
            Logger.info("FloatMessageNotiPicDl", "SHA-256 missing: " + e.getMessage());
            return null;
        }
    }
}
