// Stand-in for the streaming library's NV21Convertor: converts camera frames for the encoder.
// Only passed to VideoSource hooks that never run here.
package net.ixvaza.streaming.hw;

public class NV21Convertor {
}
