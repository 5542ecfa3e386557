package com.alsara.core.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File copies, deletions and reading a text file whole. A copy whose source does not exist copies
 * nothing and answers false; a read or write that fails throws an unchecked exception.
 */
public final class FileUtil {

	private FileUtil() {
	}

	public static boolean copy(String source, String target) {
		return copyFile(source, target);
	}

	/**
	 * Copies the file, replacing the target.
	 */
	public static boolean copyFile(String source, String target) {
		File from = new File(source);
		if (!from.isFile()) {
			return false;
		}
		try {
			Files.copy(from.toPath(), new File(target).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return true;
	}

	/**
	 * Copies the directory's files and subdirectories into target, which is created when missing;
	 * files already there are replaced.
	 */
	public static boolean copyDirectory(String source, String target) {
		File from = new File(source);
		if (!from.isDirectory()) {
			return false;
		}
		File to = new File(target);
		if (!to.isDirectory() && !to.mkdirs()) {
			throw new UncheckedIOException(new IOException("can't create " + to));
		}
		File[] files = from.listFiles();
		for (int i = 0; i < files.length; i++) {
			String name = new File(to, files[i].getName()).getPath();
			if (files[i].isDirectory()) {
				copyDirectory(files[i].getPath(), name);
			} else {
				copyFile(files[i].getPath(), name);
			}
		}
		return true;
	}

	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}

	/**
	 * Deletes the directory with everything in it.
	 */
	public static boolean deleteDirectory(String path) {
		File dir = new File(path);
		File[] files = dir.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i].getPath());
				} else {
					files[i].delete();
				}
			}
		}
		return dir.delete();
	}

	/**
	 * @param utf8 true reads the file as UTF-8, false in the platform's default charset
	 */
	public static String readText(File file, boolean utf8) {
		Charset charset = utf8 ? StandardCharsets.UTF_8 : Charset.defaultCharset();
		try {
			return new String(Files.readAllBytes(file.toPath()), charset);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
