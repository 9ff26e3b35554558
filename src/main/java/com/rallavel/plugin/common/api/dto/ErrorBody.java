/*
 * Code and message sit nested under one error object.
 */
package com.rallavel.plugin.common.api.dto;

/** An error envelope: a code and a message. */
public record ErrorBody(Detail error) {

    public record Detail(String code, String message) {}
}
