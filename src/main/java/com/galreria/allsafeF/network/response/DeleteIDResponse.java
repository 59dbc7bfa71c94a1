/*
 * Reply with only the base code and mesg fields.
 */
package com.galreria.allsafeF.network.response;

public class DeleteIDResponse extends BaseResponse {

}
