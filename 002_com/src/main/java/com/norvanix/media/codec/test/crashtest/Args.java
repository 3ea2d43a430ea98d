/*
 * Holds the crash test's options with their defaults. main always overwrites codecs, and
 * overwrites each other field only when its argument is non-empty.
 */
package com.norvanix.media.codec.test.crashtest;

class Args {
    String codecs = "opus,g729,g722";
    int threads = 100;
    /**
     * Exclusive upper bound, in milliseconds, for the random delay before the codec is closed. It
     * must be above zero for Random.nextInt.
     */
    int randomMaxTimeout = 10000;
    /**
     * Stays null unless set; vector preparation reads its packets from this file.
     */
    String pcapPath;
    /**
     * Selects the worker kind, "encode" or "decode"; any other value starts no workers.
     */
    String process = "encode";

    public String getPcapPath() {
        return pcapPath;
    }

    public void setPcapPath(String pcapPath) {
        this.pcapPath = pcapPath;
    }

    public String getProcess() {
        return process;
    }

    public void setProcess(String process) {
        this.process = process;
    }

    public int getThreads() {
        return threads;
    }

    public void setThreads(int threads) {
        this.threads = threads;
    }

    public String getCodecs() {
        return codecs;
    }

    public void setCodecs(String codecs) {
        this.codecs = codecs;
    }

    public int getRandomMaxTimeout() {
        return randomMaxTimeout;
    }

    public void setRandomMaxTimeout(int randomMaxTimeout) {
        this.randomMaxTimeout = randomMaxTimeout;
    }

    @Override
    public String toString() {
        return "Args{" +
                "codecs='" + codecs + '\'' +
                ", threads=" + threads +
                ", randomMaxTimeout=" + randomMaxTimeout +
                ", pcapPath='" + pcapPath + '\'' +
                ", process='" + process + '\'' +
                '}';
    }
}
