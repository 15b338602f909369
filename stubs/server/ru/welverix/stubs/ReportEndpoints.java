package ru.welverix.stubs;

// The maker server's report, statistics, update and stroke-order endpoints (stand-in).
class ReportEndpoints
{
	static void Register(MakerServer server)
	{
		// pending #11
	}
}
