// Stand-in for the voice codec (not to be had here): it turns one 18-byte frame into 240 bytes of
// 8 kHz 8-bit mu-law, output byte i being input byte i*18/240, so what is played can be traced to the file.
class VoiceCodec
{
    static void decode(byte[] frame, byte[] pcm)
    {
        for (int i = 0; i < pcm.length; i++)
            pcm[i] = frame[i * frame.length / pcm.length];
    }
}
