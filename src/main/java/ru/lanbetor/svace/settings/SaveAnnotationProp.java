/*
 * Option holding one of four storage modes, written and read as the lowercase words auto, offheap,
 * disk and mem. The value starts at the constructor's default. isDefault compares by identity,
 * which is exact for enum constants.
 */
package ru.lanbetor.svace.settings;

public class SaveAnnotationProp extends OptionProperty implements SaveAnnotationPropI {
	private static final long serialVersionUID = -7664745721891961852L;

	public enum Value {
		Auto {
			@Override
			public String toString() {
				return "auto";
			}
		}, OffHeap {
			@Override
			public String toString() {
				return "offheap";
			}
		},
		Disk {
			@Override
			public String toString() {
				return "disk";
			}
		},
		Mem {
			@Override
			public String toString() {
				return "mem";
			}
		}
	}

	@Override
	public String possibleValuesHint() {
		return "auto, offheap, disk, mem";
	}

	@Override
	public boolean isMem() {
		return Value.Mem.equals(value);
	}

	@Override
	public boolean isOffHeap() {
		return Value.OffHeap.equals(value);
	}

	@Override
	public boolean isDisk() {
		return Value.Disk.equals(value);
	}

	@Override
	public boolean isAuto() {
		return Value.Auto.equals(value);
	}


	SaveAnnotationProp(Value defValue) {
		this(defValue, new String[0]);
	}

	SaveAnnotationProp(Value defValue, String... comment) {
		super(comment);
		this.defValue = defValue;
		this.value = defValue;
	}

	private Value value;
	private final Value defValue;

	public Value getValue() {
		return value;
	}

	@Override
	public boolean isDefault() {
		if (defValue == value) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String storeVal() {
		return value.toString();
	}

	@Override
	public String storeDefaultVal() {
		return defValue.toString();
	}

	@Override
	public boolean loadVal(String strVal) {
		// Matching is case-sensitive and runs on the text after Property has stripped comments and
		// trimmed it, so 'Disk' is rejected and the value stays unchanged.
		switch (strVal) {
			case "auto":
				value = Value.Auto;
				return true;
			case "offheap":
				value = Value.OffHeap;
				return true;
			case "disk":
				value = Value.Disk;
				return true;
			case "mem":
				value = Value.Mem;
				return true;
			default:
				return false;
		}
	}

	@Override
	public void copy(Property orig) {
		// Only the current value is copied; defValue remains this instance's own. Passing a
		// property of another class throws ClassCastException.
		SaveAnnotationProp prop = (SaveAnnotationProp)orig;
		this.value = prop.value;
	}



}
