// Stand-in for the Facebook SDK's FacebookError.
package com.belvinor.facebook;

public class FacebookError extends RuntimeException {
}
