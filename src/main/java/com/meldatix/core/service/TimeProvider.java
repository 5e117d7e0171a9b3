/*
 * Supplies the current system-clock time, either as a local timestamp or with its time zone.
 */
package com.meldatix.core.service;

import java.time.LocalDateTime;
import java.time.ZonedDateTime;

import lombok.NonNull;

import org.springframework.stereotype.Component;

@Component
public class TimeProvider {

    @NonNull
    public LocalDateTime now() {
        return LocalDateTime.now();
    }

    @NonNull
    public ZonedDateTime globalNow() {return ZonedDateTime.now();}
}
