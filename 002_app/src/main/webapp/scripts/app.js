var applicationName = "Application";
