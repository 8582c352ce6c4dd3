package host

/** The app's shared entry point; MainActivity's companion object is it. */
interface AppCompanion
