// Plain stand-in for the legacy AdMob SDK's AdRequest: it only keeps what the app sets.
package com.google.ads;

public class AdRequest {

	public enum Gender { MALE }

	Gender gender;

	public AdRequest setGender(Gender gender) {
		this.gender = gender;
		return this;
	}
}
