CREATE DATABASE IF NOT EXISTS imagemedical;
USE imagemedical;
