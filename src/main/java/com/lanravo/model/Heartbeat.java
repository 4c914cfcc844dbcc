package com.lanravo.model;

/**
 * The server's answer to a heartbeat score; its content is not read.
 */
public class Heartbeat {
}
