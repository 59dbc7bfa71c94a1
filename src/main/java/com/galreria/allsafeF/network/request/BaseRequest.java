/*
 * Request parameters as a string map. Each entry becomes one name-value pair of the request.
 */
package com.galreria.allsafeF.network.request;

import java.io.Serializable;
import java.util.HashMap;

public class BaseRequest extends HashMap<String, String> implements Serializable {

}
