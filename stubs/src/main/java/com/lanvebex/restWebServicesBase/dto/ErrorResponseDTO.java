// Stand-in for the platform library restWebServicesBase.dto: an error code answered as JSON.
package com.lanvebex.restWebServicesBase.dto;

public class ErrorResponseDTO {
	public String error;

	public ErrorResponseDTO() {
	}

	public ErrorResponseDTO(String error) {
		this.error = error;
	}
}
