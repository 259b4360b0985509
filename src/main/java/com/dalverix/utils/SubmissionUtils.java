/*
 * Converts a collection of submissions into an immutable list of their file URIs, keeping the
 * input's iteration order.
 */
package com.dalverix.utils;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.dalverix.dto.submission.Submission;

import java.util.Collection;

public abstract class SubmissionUtils {

    public static Collection<String> mapSubmissionToFileUri(Collection<Submission> submissions) {
        // toList copies the transformed values into an ImmutableList, which rejects nulls, so any
        // submission with a null file URI makes this call throw.
        return FluentIterable.from(submissions).transform(new Function<Submission, String>() {
            @Override
            public String apply(Submission input) {
                return input.getFileUri();
            }
        }).toList();
    }
}
