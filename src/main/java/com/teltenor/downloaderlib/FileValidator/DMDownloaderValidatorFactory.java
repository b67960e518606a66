package com.teltenor.downloaderlib.FileValidator;

import com.teltenor.downloaderlib.Connection.IDMNetworkConnection;

import java.util.ArrayList;

/**
 * DMDownloaderValidatorFactory
 * <p>This class can be used to operate download connection and file after downloaded.</p>
 * <pre>
 *     it will validate connection and file if necessary.
 * </pre>
 */
public class DMDownloaderValidatorFactory {

    private ArrayList<IDMDownloaderValidator> mValidators;
    private RetryCounter mConnectionRetryTimes;
    private RetryCounter mFileRetryTimes;

    public DMDownloaderValidatorFactory(){
        // A retry count of 0 makes each counter start with 5 retries.
        this(0);
    }

    public DMDownloaderValidatorFactory(int retryTimes){
        mValidators = new ArrayList<>();

        // Separate budgets, so connection failures never use up file retries and file failures
        // never use up connection retries.
        mConnectionRetryTimes = new RetryCounter(retryTimes);
        mFileRetryTimes = new RetryCounter(retryTimes);
    }

    /**
     * Add a validator to factory. Duplicate validators will be skipped!
     * @param validator
     */
    public void addValidator(IDMDownloaderValidator validator){
        synchronized (mValidators){
            // contains uses equals, so a validator equal to one already added is skipped as well.
            if(!mValidators.contains(validator)){
                mValidators.add(validator);
            }
        }
    }

    /**
     * Add validators to factory. Duplicate validators will be skipped!
     * @param validators
     */
    public void addValidators(ArrayList<IDMDownloaderValidator> validators){
        if(validators != null && validators.size() > 0) {
            synchronized (mValidators) {
                for(IDMDownloaderValidator validator: validators){
                    if (!mValidators.contains(validator)) {
                        mValidators.add(validator);
                    }
                }
            }
        }

    }

    /**
     * If has any ConnectionValidator, this will return false.
     * @return
     */
    private boolean preValidateConnection(){
        // True means there is nothing to check, so validateConnection passes without running
        // anything or using a retry.
        int connectionValidatorCount = 0;
        for(IDMDownloaderValidator validator : mValidators){
            if(validator instanceof ADMConnectionValidator){
                connectionValidatorCount += 1;
            }
        }
        return connectionValidatorCount > 0 ? false : true;
    }

    /**
     * File-side counterpart of preValidateConnection: true when no ADMFileValidator is registered.
     */
    private boolean preValidateFile(){
        int fileValidatorCount = 0;
        for(IDMDownloaderValidator validator : mValidators){
            if(validator instanceof ADMFileValidator){
                fileValidatorCount += 1;
            }
        }
        return fileValidatorCount > 0 ? false : true;
    }

    public boolean needConnectionRetry(){
        return mConnectionRetryTimes.canRetry();
    }

    public boolean needFileRetry(){
        return mFileRetryTimes.canRetry();
    }

    /**
     * True while either counter still has retries left.
     */
    public boolean needRetry(){
        return mConnectionRetryTimes.canRetry() || mFileRetryTimes.canRetry() ? true : false;
    }

    /**
     * Validate downloading connection. A failed validation consumes one connection retry count.
     * @param connection: Downloading connection.
     * @return True if validate passed or there no validator available, otherwise (including when no retry is left), false will be returned.
     */
    public boolean validateConnection(IDMNetworkConnection connection){
        boolean res = false;
        if(preValidateConnection()){
            res = true;
        }else{
            // With no retries left, the validators are not run at all and the result is false.
            if(mConnectionRetryTimes.canRetry()){
                boolean connectionValidated = false;
                boolean invalidResult = false;
                // Validators run in the order added. A failing required one uses one retry and
                // ends the loop early. Otherwise the connection passes when at least one
                // connection validator, required or optional, passed. Example: optional A fails
                // and optional B passes gives true; all optional ones failing gives false and uses
                // one retry.
                for(IDMDownloaderValidator validator : mValidators){
                    if(validator instanceof ADMConnectionValidator){
                        ADMConnectionValidator connectionValidator = (ADMConnectionValidator) validator;
                        connectionValidator.setConnection(connection);
                        boolean validated = connectionValidator.validate();
                        if (connectionValidator.isRequired() && !validated) {
                            mConnectionRetryTimes.consume();
                            invalidResult = true;
                            break;
                        }
                        connectionValidated = (connectionValidated || validated);
                    }
                }

                if(!invalidResult){
                    res = connectionValidated;
                    if (!connectionValidated) {
                        mConnectionRetryTimes.consume();
                    }
                }
            }
        }
        return res;
    }

    /**
     * Validate downloaded file. A failed validation consumes one file retry count.
     * @param filePath: the downloaded file path.
     * @return True if validate passed or there no validator available, otherwise (including when no retry is left), false will be returned.
     */
    public boolean validateFile(String filePath){
        boolean res = false;
        if(preValidateFile()){
            res = true;
        }else{
            // Same rules as validateConnection, applied to ADMFileValidator instances and the file
            // retry counter.
            if(mFileRetryTimes.canRetry()) {
                boolean fileValidated = false;
                boolean invalidResult = false;
                for (IDMDownloaderValidator validator : mValidators) {
                    if (validator instanceof ADMFileValidator) {
                        ADMFileValidator fileValidator = (ADMFileValidator) validator;
                        fileValidator.setFilePath(filePath);
                        boolean validated = fileValidator.validate();
                        if (fileValidator.isRequired() && !validated) {
                            mFileRetryTimes.consume();
                            invalidResult = true;
                            break;
                        }
                        fileValidated = (fileValidated || validated);
                    }
                }

                if(!invalidResult){
                    res = fileValidated;
                    if (!fileValidated) {
                        mFileRetryTimes.consume();
                    }
                }
            }
        }
        return res;
    }

    /**
     * Counts down the remaining tries. Built with 3, three consume calls take it from 3 to 2, 1
     * and 0, after which canRetry is false.
     */
    static class RetryCounter{
        private int maxRetries;
        int remaining = 0;

        RetryCounter(int retries){
            maxRetries = retries;
            // a non-positive retry count starts with 5 retries
            remaining = maxRetries > 0 ? maxRetries : 5;
        }

        void consume(){
            // At zero or below, the count is refilled from the constructor value before the
            // decrement.
            if(remaining <= 0){
                reset();
            }
            remaining --;
        }

        void reset(){
            remaining = maxRetries;
        }

        boolean canRetry(){
            return remaining > 0;
        }
    }
}
