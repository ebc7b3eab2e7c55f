/**
 * Stops and discards any loaded players, then loads six MIDI clips; their load order gives the
 * index that play uses, starting at 0.
 */
class SoundBank extends SoundManager
{
    void loadSounds(int value)
    {
        stopAll();
        loadPlayer("/midi/check.mid",  "audio/midi");
        loadPlayer("/midi/plink1.mid", "audio/midi");
        loadPlayer("/midi/plink2.mid", "audio/midi");
        loadPlayer("/midi/title.mid",  "audio/midi");
        loadPlayer("/midi/goal.mid",   "audio/midi");
        loadPlayer("/midi/crash.mid",  "audio/midi");
        playerCount++;
    }
}
