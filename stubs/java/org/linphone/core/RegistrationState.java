package org.linphone.core;

/** Stand-in for the Linphone SDK's RegistrationState (stubs/, see README). */
public enum RegistrationState {
    None, Progress, Ok, Cleared, Failed
}
