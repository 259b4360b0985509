package com.dalverix.services.download;

import com.dalverix.dto.submission.Submission;
import com.dalverix.services.DownloadFlow;
import com.dalverix.services.TranslatedProperty;

/**
 * Each step does its own work around a call to nextStep(). The step added last becomes the head of
 * the chain, and the step added first hands off to the no-op tail.
 */
abstract class AbstractDownloadFlowStep implements DownloadFlow {
    /**
     * Starts as the no-op, so a step that was never linked ends the chain and reports "not
     * modified".
     */
    private DownloadFlow nextStep = NoOpDownloadFlow.INSTANCE;

    //Used for the Builder
    private void setNext(DownloadFlow flow) {
        nextStep = flow;
    }

    DownloadFlow nextStep() {
        return nextStep;
    }

    static class ChainBuilder {
        private final DownloadFlow thisStep;

        //The whole Chain of Responsibility is connected right-to-left inside the ChainBuilder,
        //but its state can be left-to-right.
        //The following field allows to achieve left-to-right state to implement a lightweight conditional branching inside the Builder
        private final boolean noOp;

        private ChainBuilder(DownloadFlow thisStep) {
            this(thisStep, false);
        }

        private ChainBuilder(DownloadFlow thisStep, boolean noOp) {
            this.thisStep = thisStep;
            this.noOp = noOp;
        }

        static ChainBuilder newChain() {
            return new ChainBuilder(NoOpDownloadFlow.INSTANCE);
        }

        /**
         * The new step points at the current head and becomes the new head. A step skipped because
         * of when() is never linked to anything.
         */
        ChainBuilder add(AbstractDownloadFlowStep nextStep) {
            if (noOp) {
                //do nothing
                return new ChainBuilder(thisStep);
            }

            nextStep.setNext(thisStep);

            return new ChainBuilder(nextStep);
        }

        /**
         * Enabled means the next add() goes ahead. Disabled means the next add() is skipped.
         */
        ChainBuilder when(boolean nextStepEnabled) {
            return new ChainBuilder(thisStep, !nextStepEnabled);
        }

        DownloadFlow build() {
            return thisStep;
        }
    }

    private static final class NoOpDownloadFlow implements DownloadFlow {
        private static final NoOpDownloadFlow INSTANCE = new NoOpDownloadFlow();

        @Override
        public boolean download(Submission submission, String targetPath, Iterable<TranslatedProperty> properties) {
            // The end of every chain returns false, so a chain with no real steps reports nothing
            // modified.
            return false;
        }
    }
}
