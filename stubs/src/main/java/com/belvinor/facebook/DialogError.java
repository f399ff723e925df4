// Stand-in for the Facebook SDK's DialogError.
package com.belvinor.facebook;

public class DialogError extends Throwable {
}
