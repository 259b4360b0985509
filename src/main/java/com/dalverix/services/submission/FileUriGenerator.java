package com.dalverix.services.submission;

public interface FileUriGenerator {

	/**
	 * Generates the file name for a source path and target locale.
	 *
	 * @param configTypeName Dalverix config type name
	 * @param sourcePath Current site section path
	 * @param targetLocale Locale, file is targeted for
	 * @return Generated file name
	 */
	String generateFileUri(String configTypeName, String sourcePath, String targetLocale);

	/**
	 * FileUriGeneratorImpl behaves like generateFileUri but inserts "_ns" just before the
	 * extension.
	 */
	String generateFileUriWithNsSuffix(String configTypeName, String sourcePath, String targetLocale);
}
