package com.dalverix.translation.ajax;

/**
 * Progress and word count of a submission, written as JSON.
 */
class SubmissionShortTrack {

    private double progress;
    private int wordCount;

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public int getWordCount() {
        return wordCount;
    }

    public void setWordCount(int wordCount) {
        this.wordCount = wordCount;
    }
}
