package com.lanraria.siteremote.jobs;

/**
 * Result of a job, sent to the server as its integer code (see {@link JobResultCommand}).
 */
public enum Result {
	Ok(0),
	InternalError(1),
	IncompleteJobInfo(2),
	JobException(3),
	CommandFailed(4),
	Timeout(5),
	InvalidAction(6),
	InvalidQuery(7),
	NoLanraRia(8),
	FileNotFound(10),
	FileExists(11),
	OpenFileFailed(12),
	CopyFailed(13),
	MoveFailed(14),
	CouldNotMoveFile(15),
	DeleteFailed(16),
	CreateDirFailed(17);

	private final int code;

	private Result(int code) {
		this.code = code;
	}

	public int toInteger() {
		return code;
	}
}
