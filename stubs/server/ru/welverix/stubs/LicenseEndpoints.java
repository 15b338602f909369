package ru.welverix.stubs;

// The maker server's licence endpoints (stand-in): refuses every licence, trial, pickup and
// device registration.
class LicenseEndpoints
{
	static void Register(MakerServer server)
	{
		// pending #10
	}
}
