/*
 * Builds a file URI of the form "<parent>/<name>-<uid>_<locale><suffix>.<ext>" from a config type
 * name, a slash-separated source path and a locale. The two interface methods differ only in the
 * suffix, which is empty or "_ns". The uid comes from the parent path's hashCode, so every file
 * under the same parent gets the same uid. Long parent paths are trimmed at the front. The class
 * is registered as an OSGi service through the Felix SCR annotations.
 */
package com.dalverix.services.submission.impl;

import com.dalverix.services.submission.FileUriGenerator;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfigType;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

@Service
@Component
public class FileUriGeneratorImpl implements FileUriGenerator {

	@Override
	public String generateFileUri(String configTypeName, String sourcePath, String targetLocale) {
		return generateFileUri(configTypeName, sourcePath, targetLocale, "");
	}

	@Override
	public String generateFileUriWithNsSuffix(String configTypeName, String sourcePath, String targetLocale) {
		return generateFileUri(configTypeName, sourcePath, targetLocale, "_ns");
	}

	public String generateFileUri(String configTypeName, String sourcePath, String targetLocale, String suffix) {
		String parentPath = getParentPath(sourcePath);
		String sourceName = getName(sourcePath);

		if (DalverixSiteConfigType.MEDIA_FILE.name().equals(configTypeName)) {
			// The name is split at its last dot: "/content/dam/a/logo.png" gives name "logo" and
			// extension "png". A name with no dot makes substring(0, -1) throw
			// StringIndexOutOfBoundsException.
			String name = sourceName.substring(0, sourceName.lastIndexOf("."));
			String extension = sourceName.substring(sourceName.lastIndexOf(".") + 1);
			return generateFileUri(name, parentPath, extension, targetLocale, suffix);

		} else if (DalverixSiteConfigType.DICTIONARY.name().equals(configTypeName)) {
			// The name is built from the grandparent segment: "/x/site/en/dict" gives
			// "dictionary-site", while parentPath stays "/x/site/en".
			String name = "dictionary-" + getName(getParentPath(getParentPath(sourcePath)));
			return generateFileUri(name, parentPath, "xml", targetLocale, suffix);
		}
		// Every other config type uses the last path segment with an xml extension.
		return generateFileUri(sourceName, parentPath, "xml", targetLocale, suffix);
	}

	private String generateFileUri(String name, String parentPath, String extension, String targetLocale, String suffix) {
		String readyPath = preparePath(parentPath, name);
		String uid = getUid(parentPath);
		return readyPath + "/" + name + "-" + uid + "_" + targetLocale + suffix + "." + extension;
	}

	private String getUid(String parentPath) {
		// Keeps the last five characters of the hash after zero padding: 123456789 gives "56789",
		// and a negative hash such as -42 gives "00-42".
		String s = "0000" + parentPath.hashCode();
		return s.substring(s.length() - 5);
	}

	//cuts the leading part of long paths
	private String preparePath(String parentPath, String baseName) {
		String result = parentPath;
		// With a 470-character parent and a 10-character name, the first 5 characters are cut, the
		// text up to the next slash is dropped, and "..." is prepended. If no slash is left after
		// the cut, indexOf returns -1 and substring throws.
		if (parentPath.length() + baseName.length() > 475) {
			result = parentPath.substring((parentPath.length() + baseName.length() - 475));
			result = "..." + result.substring(result.indexOf("/"));
		}
		return result;
	}

	private String getParentPath(String path) {
		// A path with no slash throws here, and "/a" gives an empty parent.
		return path.substring(0, path.lastIndexOf("/"));
	}

	private String getName(String path) {
		// A path with no slash is returned whole.
		return path.substring(path.lastIndexOf("/") + 1);
	}

}
