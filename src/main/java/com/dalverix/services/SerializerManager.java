/*
 * Chooses the Serializer for a resource and submission, failing with DalverixException.
 */
package com.dalverix.services;

import com.dalverix.dto.submission.Submission;
import com.dalverix.exception.DalverixException;

import org.apache.sling.api.resource.Resource;

public interface SerializerManager {
    Serializer getSerializer(Resource resource, Submission submission) throws DalverixException;
}
