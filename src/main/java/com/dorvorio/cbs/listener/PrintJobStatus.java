/*
 * Listener attached to a javax.print job that records the outcome events as boolean flags and
 * echoes each event to standard output. The callbacks only ever set a flag to true. The public
 * setters are the only way to clear one. Callers learn how a job ended by polling the is* getters
 * after the print service delivers its events.
 */
package com.dorvorio.cbs.listener;

import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;

public class PrintJobStatus implements PrintJobListener {

	/**
	 * Every flag starts false and becomes true only when its matching callback fires. More than
	 * one flag can be true at once, e.g. transfer complete and then failed.
	 */
	private boolean transferComplete = false;
	private boolean jobCompleted = false;
	private boolean jobFailed = false;
	private boolean jobCanceled = false;

	public boolean isTransferComplete() {
		return transferComplete;
	}

	/**
	 * Setters can clear a flag that a callback has set, for example before the listener is
	 * attached to another job.
	 */
	public void setTransferComplete(final boolean transferComplete) {
		this.transferComplete = transferComplete;
	}

	public boolean isJobCompleted() {
		return jobCompleted;
	}

	public void setJobCompleted(final boolean jobCompleted) {
		this.jobCompleted = jobCompleted;
	}

	public boolean isJobFailed() {
		return jobFailed;
	}

	public void setJobFailed(final boolean jobFailed) {
		this.jobFailed = jobFailed;
	}

	public boolean isJobCanceled() {
		return jobCanceled;
	}

	public void setJobCanceled(final boolean jobCanceled) {
		this.jobCanceled = jobCanceled;
	}

	@Override
	public void printDataTransferCompleted(final PrintJobEvent pje) {
		System.out.println("Transfer Complete");
		transferComplete = true;
	}

	@Override
	public void printJobCompleted(final PrintJobEvent pje) {
		System.out.println("Job Complete");
		jobCompleted = true;
	}

	@Override
	public void printJobFailed(final PrintJobEvent pje) {
		System.out.println("Job Failed");
		jobFailed = true;
	}

	@Override
	public void printJobCanceled(final PrintJobEvent pje) {
		System.out.println("Job Canceled");
		jobCanceled = true;
	}

	@Override
	public void printJobNoMoreEvents(final PrintJobEvent pje) {
		// This event is only printed and no flag records it, so it cannot be seen through the
		// getters.
		System.out.println("Job No More Events");
	}

	@Override
	public void printJobRequiresAttention(final PrintJobEvent pje) {
		// Like the previous event, a request for attention is only logged to standard output.
		System.out.println("Job Requires Attention.");

	}
}
