/*
 * Lists the states a warning can have when two snapshots are compared, each with a stored byte ID,
 * a display text, and whether it exists on the current and on the previous snapshot.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db.attributes;

public enum TriagedStatus {
	INACTIVE((byte)0,"Inactive warning") {
		@Override 
		public boolean isPresentOnCurrentSnapshot() {
			return false;
		}
		@Override
		public boolean isPresentOnPreviousSnapshot() {
			return false;
		}
	}, FIXED((byte)1,"Fixed warning"){
		@Override 
		public boolean isPresentOnCurrentSnapshot() {
			return false;
		}
		@Override
		public boolean isPresentOnPreviousSnapshot() {
			return true;
		}
	}, NEW((byte)16,"New warning"){
		@Override 
		public boolean isPresentOnCurrentSnapshot() {
			return true;
		}
		@Override
		public boolean isPresentOnPreviousSnapshot() {
			return false;
		}
	}, REMAINING((byte)17,"Old warning"){
		@Override 
		public boolean isPresentOnCurrentSnapshot() {
			return true;
		}
		@Override
		public boolean isPresentOnPreviousSnapshot() {
			return true;
		}
	}, MOVED((byte)18,"Old warning changed location"){
		@Override 
		public boolean isPresentOnCurrentSnapshot() {
			return true;
		}
		@Override
		public boolean isPresentOnPreviousSnapshot() {
			return true;
		}
	}, REAPPEARED((byte)19, "Warning previously detected as fixed"){
		@Override 
		public boolean isPresentOnCurrentSnapshot() {
			return true;
		}
		@Override
		public boolean isPresentOnPreviousSnapshot() {
			return false;
		}
	}
	;
	private final byte ID;
	public final String representation;
	public abstract boolean isPresentOnCurrentSnapshot();
	public abstract boolean isPresentOnPreviousSnapshot();
	/**
	 * IDs index straight into byIDs, so only 0, 1 and 16 to 19 give a status; 2 to 15 give null,
	 * and negative IDs or IDs above 19 throw ArrayIndexOutOfBoundsException.
	 */
	public static TriagedStatus fromID(byte ID)
	{
		return byIDs[ID];
	}
	/**
	 * Inactive states use IDs 0 and 1 (INACTIVE, FIXED), the only two for which isActive is false.
	 */
	public static int getMaximumInactiveID(){
		return 1;
	}
	private final static TriagedStatus[] byIDs;
	static {
		// Size 20 covers the largest ID, 19; a constant with a higher ID would need a larger
		// array.
		byIDs = new TriagedStatus[20];
		for(TriagedStatus status : values())
			byIDs[status.ID] = status;
	}
	private TriagedStatus(byte ID, String representation){this.ID = ID; this.representation=representation;}
	public byte toID(){return this.ID;}
	public boolean isActive(){return isPresentOnCurrentSnapshot();}
}
