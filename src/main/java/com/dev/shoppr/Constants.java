package com.dev.shoppr;

import java.util.Arrays;
import java.util.List;

public class Constants {

	// Facebook read permissions asked when connecting an account
	public static final List<String> PERMISSIONS = Arrays.asList("email", "user_groups");
}
