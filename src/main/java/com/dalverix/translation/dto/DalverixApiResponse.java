package com.dalverix.translation.dto;

/**
 * The response held by DalverixApiResponseWrapper; no member of it is read.
 */
public class DalverixApiResponse {
}
