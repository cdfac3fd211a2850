package com.ralsalio.broadcast;

public final class R {
    private R() {}
}
