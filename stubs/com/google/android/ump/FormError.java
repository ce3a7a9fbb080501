// Stand-in for UMP's FormError: the type of the error callbacks' argument; the stand-in never reports one.
package com.google.android.ump;

public final class FormError {
    private FormError() {
    }
}
