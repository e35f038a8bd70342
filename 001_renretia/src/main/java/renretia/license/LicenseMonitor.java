package renretia.license;

import com.google.common.eventbus.EventBus;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.Destroyable;
import renretia.event.ApplicationAlertEvent;

/**
 * Monitors the expiry date for a given license.
 *
 */
public class LicenseMonitor implements Destroyable {
    private static final Logger logger = LoggerFactory.getLogger(ExpiryCheck.class);

    /** The initial delay before the task that checks license expiry is executed */
    private static final long INITIAL_EXPIRY_CHECK_DELAY = 1L;

    /**
     * The period between successive executions of the scheduled task that will check the application license for expiry.
     */
    private static final long EXPIRY_CHECK_PERIOD = 5L;

    /**
     * The time to wait before the executor service is forcefully terminated when {@link LicenseMonitor#destroy()} is
     * called.
     */
    private static final long TIME_TO_AWAIT_TERMINATION = 3L;

    /** The timeunit that will dictate how long the license monitor will wait between processing expiry checks */
    public static TimeUnit staticDelayTimeUnit = null;

    /** The name of the attribute attached to the expiry notification event. */
    public static final String EXPIRES_WITHIN_EVENT_CONTEXT_ATTRIBUTE_NAME = "expiresWithin";

    /**
     * The task that will periodically run and reset the license expiry notification frequency according to how close to
     * expiration the license is.
     */
    private ExpiryCheck expiryCheck;

    /** The executor service that will schedule {@link LicenseMonitor#expiryCheck} */
    private ScheduledExecutorService scheduledExecutorService;

    /** The handle to the scheduled {@link LicenseMonitor#expiryCheck} */
    private ScheduledFuture periodicExpiryChecker;

    /** Denotes how soon the license will expire, used when notifying subscribers of license expiry */
    public enum Frequency {
        /**
         * The number is the interval between notifications in the given unit. WEEKLY is 168 hours
         * (7 × 24) and MONTHLY is 730 hours (365 × 24 / 12). The setters change the shared
         * constant for every user in the JVM.
         */
        HOURLY(TimeUnit.HOURS, 1), DAILY(TimeUnit.DAYS, 1), WEEKLY(TimeUnit.HOURS, 168), MONTHLY(TimeUnit.HOURS, 730);

        private Frequency(TimeUnit timeUnit, int number) {
            this.timeUnit = timeUnit;
            this.number = number;
        }

        private TimeUnit timeUnit;
        private int number;

        public TimeUnit getTimeUnit() {
            return timeUnit;
        }

        public void setTimeUnit(TimeUnit timeUnit) {
            this.timeUnit = timeUnit;
        }

        public int getNumber() {
            return number;
        }

        public void setNumber(int number) {
            this.number = number;
        }
    }

    private final LicenseManager licenseManager;

    private final EventBus eventBus;

    public LicenseMonitor(final LicenseManager licenseManager, final EventBus eventBus) {
        this.licenseManager = licenseManager;
        this.eventBus = eventBus;
    }

    /**
     * Begins the process of checking if the application license is about to expire.
     * If the license will expire within 24 hours then an expiry notification is scheduled every hour.
     * If the license will expire within the next week then an expiry notification is scheduled every day.
     * If the license will expire within the next month then an expiry notification is scheduled every week.
     * If the license will expire within the next year then an expiry notification is scheduled every month.
     * Otherwise, including when the license has already expired, an expiry notification is scheduled every hour.
     *
     * @see LicenseMonitor.ExpiryCheck#run()
     */
    public void start() {
        this.expiryCheck = new ExpiryCheck();
        this.scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

        // With no override the check first runs after 1 minute and then every 5 minutes. If
        // staticDelayTimeUnit is set before start, it replaces minutes for both; SECONDS gives 1
        // s, then every 5 s. On the single thread an overrunning check delays the next one rather
        // than overlapping it.
        periodicExpiryChecker = this.scheduledExecutorService
                .scheduleAtFixedRate(expiryCheck, INITIAL_EXPIRY_CHECK_DELAY, EXPIRY_CHECK_PERIOD, staticDelayTimeUnit != null ? staticDelayTimeUnit : TimeUnit.MINUTES);
    }

    /**
     * Cancels the current expiry notification task and the periodic expiry check.
     *
     * @see LicenseMonitor.ExpiryCheck#cancelExistingExpiryNotification()
     */
    public void stop() {
        // Must only be called after start, which creates both expiryCheck and
        // periodicExpiryChecker.
        expiryCheck.cancelExistingExpiryNotification();

        if(!periodicExpiryChecker.isCancelled()) {
            // Passing true interrupts a check that is running at that moment.
            periodicExpiryChecker.cancel(true);
        }
    }

    @Override
    public void destroy() {
        // Both tasks are cancelled before their executors are shut down.
        stop();

        expiryCheck.destroy();

        shutDownExecutorService(this.scheduledExecutorService);
    }

    /**
     * Requests executor shutdown and waits for any existing tasks to end, if the tasks are not finished in a specified
     * time period then the executor and the tasks will be forcibly terminated.
     *
     * @param executorService the executor service
     */
    private void shutDownExecutorService(final ScheduledExecutorService executorService) {
        // Waits up to 3 seconds for running tasks, then shutdownNow interrupts whatever is left.
        // An interrupt during the wait is only logged, and the forced shutdown still happens.
        executorService.shutdown();

        try {
            executorService.awaitTermination(TIME_TO_AWAIT_TERMINATION, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            logger.trace("The executor service was interrupted while being shut down.");
        }

        executorService.shutdownNow();
    }

    /**
     * Runs on the monitor's executor and owns a second single-thread executor for notifications,
     * so checks and notifications are scheduled independently.
     */
    private class ExpiryCheck implements Runnable, Destroyable {
        /** The executor service for expiry notifications */
        private final ScheduledExecutorService EXPIRY_NOTIFICATION_EXECUTOR = Executors.newSingleThreadScheduledExecutor();

        /** The handle to the current expiry notification task */
        private ScheduledFuture periodicExpiryNotifier;

        /** The Frequency that denotes how soon the license will expire */
        private Frequency currentNotificationFrequency;

        /**
         * Determines the date and compares this date to the license expiry date, it then determines the
         * expiry notification interval that should be used and initiates the scheduling of an expiry notification task
         * to be executed at this interval.
         *
         * @see LicenseMonitor.ExpiryCheck#scheduleNewExpiryNotification(Frequency)
         */
        @Override
        public void run() {
            logger.trace("Checking license expiry to determine expiry notification period, current license expires: " + licenseManager.getExpirationDate());

            Date now = new Date();
            Date in24Hours = newDateInFuture(Calendar.HOUR, 24);
            Date in1Week = newDateInFuture(Calendar.WEEK_OF_YEAR, 1);
            Date in1Month = newDateInFuture(Calendar.MONTH, 1);
            Date in1Year = newDateInFuture(Calendar.YEAR, 1);

            Frequency newNotificationFrequency = null;
            // Bands are tested from nearest to furthest, and the first bound the expiry date
            // precedes wins. A license expiring in 3 days misses the 24-hour bound but precedes
            // in1Week, so it gets DAILY. An expired license, and one more than a year away, both
            // fall through to the HOURLY default below.
            if (licenseManager.getExpirationDate().before(now)) {
                logger.error("The license for this application has expired, please obtain a new license to continue using the application");
            } else if (licenseManager.getExpirationDate().before(in24Hours)) {
                newNotificationFrequency = Frequency.HOURLY;
            } else if (licenseManager.getExpirationDate().before(in1Week)) {
                newNotificationFrequency = Frequency.DAILY;
            } else if (licenseManager.getExpirationDate().before(in1Month)) {
                newNotificationFrequency = Frequency.WEEKLY;
            } else if (licenseManager.getExpirationDate().before(in1Year)) {
                newNotificationFrequency = Frequency.MONTHLY;
            }

            //we have to default to something or we'll never send out a notification anyway
            if (newNotificationFrequency == null) {
                newNotificationFrequency = Frequency.HOURLY;
            }

            // A new schedule is made only when the band changes. Rescheduling fires a notification
            // immediately, so doing it on every 5-minute check would post one each time.
            if (currentNotificationFrequency == null || !currentNotificationFrequency.equals(newNotificationFrequency)) {
                scheduleNewExpiryNotification(newNotificationFrequency);
            }
        }

        /**
         * Creates a new date from now based on the specified calendar field.
         *
         * @param calendarField the calendar field
         * @param amountToAdd the amount to add to now to arrive at the new date
         * @return the new date
         */
        private Date newDateInFuture(int calendarField, int amountToAdd) {
            Calendar calendar = Calendar.getInstance();
            // Fields are added on the calendar, not as fixed spans. One MONTH from 31 January ends
            // on the last day of February, so the monthly band is 28 to 31 days long.
            calendar.add(calendarField, amountToAdd);

            return calendar.getTime();
        }

        /**
         * Cancels any existing expiry notification task
         */
        private void cancelExistingExpiryNotification() {
            if(periodicExpiryNotifier != null && !periodicExpiryNotifier.isCancelled()) {
                periodicExpiryNotifier.cancel(true);
            }
        }

        /**
         * Cancels any existing task and schedules a new one on the given expiry notification frequency.
         *
         * @param frequency the frequency that denotes how soon the license will expire
         * @see LicenseMonitor.ExpiryCheck#EXPIRY_NOTIFICATION_EXECUTOR
         */
        private void scheduleNewExpiryNotification(Frequency frequency) {
            if (staticDelayTimeUnit != null) {
                // The override is written into the shared enum constant and stays after this
                // monitor stops. With SECONDS, HOURLY fires every second and MONTHLY every 730
                // seconds.
                frequency.setTimeUnit(staticDelayTimeUnit);
            }

            // The old task is cancelled first so only one notification schedule is live at a time.
            cancelExistingExpiryNotification();

            // With an initial delay of 0, the first notice for a new band is posted at once.
            periodicExpiryNotifier = EXPIRY_NOTIFICATION_EXECUTOR.scheduleAtFixedRate(new ExpiryNotification(frequency), 0L, frequency.getNumber(), frequency.getTimeUnit());

            // Recorded after scheduling, so the next check compares against the band actually in
            // effect.
            currentNotificationFrequency = frequency;
            logger.debug("Scheduling new license expiry notification with {} frequency", currentNotificationFrequency.name());
        }

        /**
         * Requests executor shutdown and waits for any existing expiry notification tasks to end, if the tasks are not
         * finished in a specified time period then the executor and the tasks will be forcibly terminated.
         */
        @Override
        public void destroy() {
            shutDownExecutorService(EXPIRY_NOTIFICATION_EXECUTOR);
        }
    }

    private class ExpiryNotification implements Runnable {
        /**
         * SimpleDateFormat is not thread-safe, so each notification task keeps its own instance.
         */
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
        private final Frequency expiresWithin;

        private ExpiryNotification(final Frequency expiresWithin) {
            this.expiresWithin = expiresWithin;
        }

        @Override
        public void run() {
            ApplicationAlertEvent alertEvent = new ApplicationAlertEvent("The license for Renretia expires on: " + dateFormat.format(licenseManager.getExpirationDate()));

            // Subscribers receive the Frequency band under "expiresWithin", not a date or a
            // remaining time.
            alertEvent.put(LicenseMonitor.EXPIRES_WITHIN_EVENT_CONTEXT_ATTRIBUTE_NAME, expiresWithin);

            eventBus.post(alertEvent);
        }
    }
}
