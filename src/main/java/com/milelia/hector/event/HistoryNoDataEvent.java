/*
 * Field-less signal; when HomeFragment receives one, it shows its no-data text.
 */
package com.milelia.hector.event;

public class HistoryNoDataEvent {
}
