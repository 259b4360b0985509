/*
 * Sends the described request for translation and returns the resulting job UID.
 */
package com.dalverix.translation;

import com.dalverix.exception.DalverixException;

public interface TranslationProcessor {
    TranslationInfo sendForTranslation(TranslationParameters parameters) throws DalverixException;
}
